/*
 * Background body posted from the shipping-type callback; it schedules the hiding of the progress
 * dialog on the UI thread through PaymentCreateHideProgressLambda.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PaymentCreateShippingTypeAsyncAction(val callback: PaymentCreateShippingTypeCallback) : (AnkoAsyncContext<PaymentCreateShippingTypeCallback>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateShippingTypeCallback>) {
        receiver.uiThread(PaymentCreateHideProgressLambda(this))
    }

}
