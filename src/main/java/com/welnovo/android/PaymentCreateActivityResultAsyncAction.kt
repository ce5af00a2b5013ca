/*
 * Runs as a doAsync body for the activity and posts to the UI thread to show that activity's
 * progress dialog, if it has one.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PaymentCreateActivityResultAsyncAction(val handler: PaymentCreateOnActivityResultHandler) : (AnkoAsyncContext<PaymentCreateActivity>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateActivity>) {
        receiver.uiThread {
            handler.activity.progressDialog?.show()
        }
    }

}
