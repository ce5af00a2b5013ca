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
    }

    override fun onResponse(call: Call<ResourceBean>, response: Response<ResourceBean>) {
        val database = DatabaseAdapter(context)
        // Rows are deleted before the body is checked, so a null body or error status leaves the
        // table empty.
        database.resourceDelete()

        if(response.body()?.obj != null)
            for (item in response.body()?.obj!!)
                database.resourceInsert(item)

        // The connection closes and callback runs whether or not items were inserted.
        database.disConnection()
        callback?.invoke()
    }
}
