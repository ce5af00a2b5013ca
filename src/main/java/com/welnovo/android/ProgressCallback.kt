package com.welnovo.android

import com.welnovo.android.config.Center
import com.welnovo.android.models.PaymentCreateBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The clicked view is re-enabled whenever a response arrives, so the user can tap it again.
 */
class ProgressCallback(val parent: ProgressClickListener) : Callback<PaymentCreateBean> {
    override fun onResponse(call: Call<PaymentCreateBean>, response: Response<PaymentCreateBean>) {
        val body = response.body()
        if (body != null && response.isSuccessful) {
            // A server-reported error only shows the message. The activity stays open.
            if (body.isError) {
                parent.view.isEnabled = true
                Center.showMessage(parent.parent.parent, body.message)
            } else {
                parent.view.isEnabled = true
                // Data is sent back before finishing, and only after the message's callback runs.
                Center.showMessage(parent.parent.parent, body.message) {
                    parent.parent.parent.sendDataBackToPreviousActivity()
                    parent.parent.parent.finish()
                }
            }

            doAsync {
                uiThread {
                    val progressDialog = parent.parent.parent.progressDialog
                    if (progressDialog != null) {
                        progressDialog.hide()
                    }
                }
            }
        } else {
            // With a null body or a non-2xx status, only the view is re-enabled.
            parent.view.isEnabled = true
        }
    }

    override fun onFailure(call: Call<PaymentCreateBean>, t: Throwable) {
        doAsync {
            uiThread {
                val progressDialog = parent.parent.parent.progressDialog
                if (progressDialog != null) {
                    progressDialog.hide()
                }
            }
        }
    }
}
