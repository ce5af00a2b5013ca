/*
 * Background task body that shows the progress dialog of the SetEventsStep's activity on the UI
 * thread.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SetEventsAsync(private val outer: SetEventsStep): Function1<AnkoAsyncContext<CartActivity>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<CartActivity>) {
        asyncContext.uiThread {
            outer.activity.progressDialog?.show()
        }
    }
}
