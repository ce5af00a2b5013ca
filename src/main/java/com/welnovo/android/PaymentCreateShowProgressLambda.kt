/*
 * Shows the progress dialog of the activity held by the load-data action, if it has one.
 */
package com.welnovo.android

class PaymentCreateShowProgressLambda(val loadData: PaymentCreateLoadDataAction) : (PaymentCreateActivity) -> Unit {

    override fun invoke(target: PaymentCreateActivity) {
        loadData.activity.progressDialog?.show()
    }

}
