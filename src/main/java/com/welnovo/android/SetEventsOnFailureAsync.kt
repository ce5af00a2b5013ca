/*
 * Background task body that, on the UI thread, dismisses the progress dialog reached through the
 * SetEventsCallback's outer step's activity.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SetEventsOnFailureAsync(private val outer: SetEventsCallback): Function1<AnkoAsyncContext<SetEventsCallback>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<SetEventsCallback>) {
        asyncContext.uiThread {
            outer.outer.activity.progressDialog?.dismiss()
        }
    }
}
