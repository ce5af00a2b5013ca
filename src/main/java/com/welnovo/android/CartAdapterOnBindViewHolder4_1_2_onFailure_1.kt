/*
 * An Anko async block that switches to the UI thread and dismisses the cart activity's progress
 * dialog, if there is one, reached through three levels of enclosing objects.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CartAdapterOnBindViewHolder4_1_2_onFailure_1 constructor(private val outer: CartAdapterOnBindViewHolder4_1_2) : (AnkoAsyncContext<CartAdapterOnBindViewHolder4_1_2>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<CartAdapterOnBindViewHolder4_1_2>) {
        task.uiThread {
            outer.outer.outer.adapter.activity.progressDialog?.dismiss()
        }
    }
}
