/*
 * Stores the cash value from a successful, error-free answer via Center.setCash, then runs the
 * callback; a network failure is only logged.
 */
package com.welnovo.android.config

import android.util.Log
import com.welnovo.android.models.ResponseStringBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadCashCallback(private val callback: () -> Unit): Callback<ResponseStringBean> {
    override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
        val bean = response.body()

        // An error-flagged answer still runs the callback without storing; a failed status or null
        // body runs nothing.
        if(bean != null && response.isSuccessful){
            if(!bean.isError){
                Center.setCash(bean.obj)
            }
            callback()
        }
    }
}
