package com.welnovo.android.config

import android.util.Log
import com.welnovo.android.models.ResponseIntBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckPasswordCallback(private val fail: (() -> Unit)?, private val callback: (() -> Unit)?): Callback<ResponseIntBean> {
    override fun onFailure(call: Call<ResponseIntBean>, t: Throwable) {
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<ResponseIntBean>, response: Response<ResponseIntBean>) {
        val bean = response.body()

        // Nothing runs on network failure, an unsuccessful status or a null body; neither fail nor
        // callback fires then.
        if(response.isSuccessful && bean != null){
            if(bean.obj == 0)
                fail?.invoke()
            else
                callback?.invoke()
        }
    }
}
