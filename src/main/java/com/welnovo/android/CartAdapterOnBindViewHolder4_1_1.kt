/*
 * An Anko async step that switches to the UI thread and shows the activity's progress dialog, if
 * there is one, reaching the adapter through the enclosing listener.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CartAdapterOnBindViewHolder4_1_1 constructor(private val outer: CartAdapterOnBindViewHolder4_1) : (AnkoAsyncContext<CartActivity.CartAdapter>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<CartActivity.CartAdapter>) {
        task.uiThread {
            outer.outer.adapter.activity.progressDialog?.show()
        }
    }
}
