/*
 * Runs as the background block started by a payment save's response, with the callback as its
 * async context. It passes itself to PaymentCreateActivityResultResponseHideProgressLambda, the
 * step that runs on the main thread.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PaymentCreateOnActivityResultResponseAction(val callback: PaymentCreateOnActivityResultCallback) : (AnkoAsyncContext<PaymentCreateOnActivityResultCallback>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateOnActivityResultCallback>) {
        // Hides the progress on the main thread once a response has arrived.
        receiver.uiThread(PaymentCreateActivityResultResponseHideProgressLambda(this))
    }

}
