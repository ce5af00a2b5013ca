/*
 * Shows the activity's progress dialog on the UI thread. It uses the activity given to the
 * constructor rather than the one Anko passes into the block.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ShowProgressAction(private val activity: OrderDetailActivity) : (AnkoAsyncContext<OrderDetailActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<OrderDetailActivity>) {
        receiver.uiThread {
            activity.progressDialog?.show()
        }
    }
}
