package com.welnovo.android.config

import android.content.Context
import android.util.Log
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.android.models.ResourceBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadResourceCallback(private val context: Context, private val callback: (() -> Unit)?): Callback<ResourceBean> {
    override fun onFailure(call: Call<ResourceBean>, t: Throwable) {
        Log.e("feed_network", t.message.toString())
        // The stored texts stay; the caller goes on as after any answer.
        callback?.invoke()
    }

    override fun onResponse(call: Call<ResourceBean>, response: Response<ResourceBean>) {
        val database = DatabaseAdapter(context)
        // The stored rows are replaced only by an answer that carries rows; an error status or an
        // empty answer keeps them.
        if (!response.body()?.obj.isNullOrEmpty()) database.resourceDelete()

        if(response.body()?.obj != null)
            for (item in response.body()?.obj!!)
                database.resourceInsert(item)

        // The connection closes and callback runs whether or not items were inserted.
        database.disConnection()
        callback?.invoke()
    }
}
