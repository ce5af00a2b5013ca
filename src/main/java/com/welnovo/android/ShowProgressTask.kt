package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Shows the progress dialog on the UI thread. Nothing happens when the dialog is null.
 */
internal class ShowProgressTask(val parent: ProgressClickListener) :
        (AnkoAsyncContext<PaymentCreateActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<PaymentCreateActivity>) {
        it.uiThread {
            val progressDialog = parent.parent.parent.progressDialog
            if (progressDialog != null) {
                progressDialog.show()
            }
        }
    }
}
