/*
 * Runs as a doAsync body whose receiver is the result callback, and posts a hide-progress lambda
 * that holds this action to the UI thread.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PaymentCreateActivityResultFailureAction(val callback: PaymentCreateOnActivityResultCallback) : (AnkoAsyncContext<PaymentCreateOnActivityResultCallback>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateOnActivityResultCallback>) {
        receiver.uiThread(PaymentCreateActivityResultHideProgressLambda(this))
    }

}
