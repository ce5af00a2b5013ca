/*
 * On the UI thread, hides the progress dialog reached through the response action's callback,
 * handler and activity, when one exists.
 */
package com.welnovo.android

class PaymentCreateActivityResultResponseHideProgressLambda(val responseAction: PaymentCreateOnActivityResultResponseAction) : (PaymentCreateOnActivityResultCallback) -> Unit {

    override fun invoke(target: PaymentCreateOnActivityResultCallback) {
        responseAction.callback.handler.activity.progressDialog?.hide()
    }

}
