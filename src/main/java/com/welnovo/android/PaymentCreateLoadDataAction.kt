/*
 * Starts loading the form's lists. It posts the progress dialog's show to the UI thread, then
 * enqueues the shipping-type and sender-type requests without waiting for either. Only the
 * shipping-type callback hides the progress dialog again.
 */
package com.welnovo.android

import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PaymentCreateLoadDataAction(val activity: PaymentCreateActivity) : (AnkoAsyncContext<PaymentCreateActivity>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateActivity>) {
        receiver.uiThread(PaymentCreateShowProgressLambda(this))
        ApiInterface.client.getShippingType().enqueue(PaymentCreateShippingTypeCallback(this))
        ApiInterface.client.getSenderType().enqueue(PaymentCreateSenderTypeCallback(this))
    }

}
