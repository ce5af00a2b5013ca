/*
 * Receives the getUser reply for PaymentCreateLoadAction. The stored login is replaced only when
 * the response succeeds, has a body and that body is not flagged as an error. The load action's
 * callback is called on every path, including a network failure, so the caller's next step does
 * not depend on this request succeeding.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.models.LoginBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentCreateLoadCallback(val loadAction: PaymentCreateLoadAction) : Callback<LoginBean> {

    override fun onFailure(call: Call<LoginBean>, t: Throwable) {
        loadAction.callback()
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<LoginBean>, response: Response<LoginBean>) {
        val body = response.body()
        if (body != null && response.isSuccessful) {
            if (!body.isError) {
                Center.saveLogin(loadAction.activity, body.obj)
            }
            loadAction.callback()
        } else {
            loadAction.callback()
        }
    }

}
