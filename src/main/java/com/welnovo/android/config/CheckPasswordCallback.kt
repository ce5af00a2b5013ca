package com.welnovo.android.config

import android.util.Log
import com.welnovo.android.models.ResponseIntBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckPasswordCallback(private val fail: (() -> Unit)?, private val callback: (() -> Unit)?): Callback<ResponseIntBean> {
    override fun onFailure(call: Call<ResponseIntBean>, t: Throwable) {
        Log.e("feed_network", t.message.toString())
        callback?.invoke()
    }

    override fun onResponse(call: Call<ResponseIntBean>, response: Response<ResponseIntBean>) {
        val bean = response.body()

        // Only an answer of 0 runs fail; a network failure, an unsuccessful status or a null body
        // goes on as callback, whose own requests then fail or answer.
        if(response.isSuccessful && bean != null){
            if(bean.obj == 0)
                fail?.invoke()
            else
                callback?.invoke()
        } else
            callback?.invoke()
    }
}
