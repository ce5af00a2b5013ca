/*
 * Handles the result of the payment-create request for PaymentCreateActivity. Every branch
 * re-enables the clicked view, shows a message through Center, and hides the activity's progress
 * dialog on the main thread. Only a successful response whose body has isError false also passes
 * showMessage a block that sends data back and finishes the activity.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.config.Center
import com.welnovo.android.models.PaymentCreateBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The clicked view is re-enabled whenever the request ends, so the user can tap it again.
 */
class ProgressCallback(val activity: PaymentCreateActivity, val view: View) : Callback<PaymentCreateBean> {
    override fun onResponse(call: Call<PaymentCreateBean>, response: Response<PaymentCreateBean>) {
        val body = response.body()
        if (body != null && response.isSuccessful) {
            if (body.isError) {
                view.isEnabled = true
                Center.showMessage(activity, body.message)
            } else {
                view.isEnabled = true
                Center.showMessage(activity, body.message) {
                    activity.sendDataBackToPreviousActivity()
                    activity.finish()
                }
            }

            // The hide is posted through doAsync and uiThread, so it runs after showMessage has
            // been called, and it is skipped when the activity has no dialog.
            doAsync {
                uiThread {
                    val progressDialog = activity.progressDialog
                    if (progressDialog != null) {
                        progressDialog.hide()
                    }
                }
            }
        } else {
            // With a null body or a non-2xx status, the view is re-enabled, the error shown and
            // the progress hidden.
            view.isEnabled = true
            Center.showMessage(activity, "Error call service")
            doAsync {
                uiThread {
                    activity.progressDialog?.hide()
                }
            }
        }
    }

    /**
     * Transport or conversion failures land here, and the throwable's text is never shown, only
     * the fixed message.
     */
    override fun onFailure(call: Call<PaymentCreateBean>, t: Throwable) {
        view.isEnabled = true
        Center.showMessage(activity, "Error call service")
        doAsync {
            uiThread {
                val progressDialog = activity.progressDialog
                if (progressDialog != null) {
                    progressDialog.hide()
                }
            }
        }
    }
}
