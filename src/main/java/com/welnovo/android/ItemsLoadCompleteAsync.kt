/*
 * Background task body that switches to the UI thread and dismisses the CartActivity's progress
 * dialog when one exists.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ItemsLoadCompleteAsync(private val outer: CartActivity): Function1<AnkoAsyncContext<CartActivity>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<CartActivity>) {
        asyncContext.uiThread {
            outer.progressDialog?.dismiss()
        }
    }
}
