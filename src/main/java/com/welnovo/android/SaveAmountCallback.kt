/*
 * Handles the Retrofit reply to a save request from CartActivity, and every outcome dismisses the
 * progress dialog. Each failure path re-enables the mtgSave button, and error replies also show a
 * message.
 */
package com.welnovo.android

import android.widget.Button
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveAmountCallback(private val outer: CartActivity): Callback<ResponseBean> {

    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
        // A transport failure re-enables Save so the user can retry, without showing any message.
        outer.findViewById<Button>(R.id.mtgSave).isEnabled = true
        // Dismissal is posted through a background task onto the UI thread, so it may run after
        // the rest of this method.
        doAsync {
            uiThread {
                outer.progressDialog?.dismiss()
            }
        }
    }

    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
        val bean = response.body()
        doAsync {
            uiThread {
                outer.progressDialog?.dismiss()
            }
        }
        if (bean!==null && response.isSuccessful) {
            // Save stays disabled after success; here it is re-enabled when the server flags
            // an error, answers an error status or no body.
            if (bean.isError) {
                outer.findViewById<Button>(R.id.mtgSave).isEnabled = true
                Center.showMessage(outer, bean.message)
            }

        } else {
            outer.findViewById<Button>(R.id.mtgSave).isEnabled = true
            Center.showMessage(outer, "Error call service")
        }
    }
}
