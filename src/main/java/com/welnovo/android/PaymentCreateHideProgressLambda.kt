/*
 * Hides the activity's progress dialog, reached through the async action's callback and loadData
 * chain, if it is set.
 */
package com.welnovo.android

class PaymentCreateHideProgressLambda(val asyncAction: PaymentCreateShippingTypeAsyncAction) : (PaymentCreateShippingTypeCallback) -> Unit {

    override fun invoke(target: PaymentCreateShippingTypeCallback) {
        asyncAction.callback.loadData.activity.progressDialog?.hide()
    }

}
