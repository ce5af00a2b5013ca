/*
 * Function object for doAsync that posts showing the activity's progress dialog back to the main
 * thread, doing nothing when the dialog is null.
 */
package com.welnovo.android

import android.view.View
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ShowProgressTask(val activity: PaymentCreateActivity, val view: View) :
        (AnkoAsyncContext<PaymentCreateActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<PaymentCreateActivity>) {
        it.uiThread {
            val progressDialog = activity.progressDialog
            if (progressDialog != null) {
                progressDialog.show()
            }
        }
    }
}
