/*
 * Receives the outcome of a ResponseBean call and ignores it: failures and answers alike end here
 * with no effect.
 */
package com.welnovo.android.config

import com.welnovo.android.models.ResponseBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveTokenCallback: Callback<ResponseBean> {
    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
    }

    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {}
}
