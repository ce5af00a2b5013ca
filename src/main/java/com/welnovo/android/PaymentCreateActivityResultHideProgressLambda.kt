/*
 * On the UI thread, hides the progress dialog reached through the failure action's callback,
 * handler and activity, if one exists.
 */
package com.welnovo.android

class PaymentCreateActivityResultHideProgressLambda(val failureAction: PaymentCreateActivityResultFailureAction) : (PaymentCreateOnActivityResultCallback) -> Unit {

    override fun invoke(target: PaymentCreateOnActivityResultCallback) {
        failureAction.callback.handler.activity.progressDialog?.hide()
    }

}
