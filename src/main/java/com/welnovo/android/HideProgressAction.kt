/*
 * Dismisses the activity's progress dialog on the UI thread, and does nothing when no dialog
 * exists.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class HideProgressAction : (AnkoAsyncContext<OrderDetailActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<OrderDetailActivity>) {
        receiver.uiThread {
            it.progressDialog?.dismiss()
        }
    }
}
