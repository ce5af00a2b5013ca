/*
 * Opens the editing sheet for one cart line. A click loads that line's product through
 * CartActivity.loadProduct, then shows a ModalCartAdd that carries both the line and the loaded
 * product.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.models.Cart

internal class CartEditClickListener constructor(private val adapter: CartActivity.CartAdapter, private val holder: RecyclerView.ViewHolder, private val cart: Cart) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast throws ClassCastException unless the adapter bound this row with a CartHolder.
        // It also lets both callbacks reach buttonedit through holder.
        val cartHolder = holder as CartActivity.CartHolder
        // Edit stays disabled while the product loads to block repeat taps; both callbacks
        // re-enable it.
        cartHolder.buttonedit.isEnabled = false
        adapter.activity.loadProduct(cart.url, {
            val showDetail = ModalCartAdd()
            showDetail.cart = cart
            // The product is read from the activity's product when the callback runs.
            showDetail.product = adapter.activity.product
            showDetail.show(adapter.activity.supportFragmentManager, showDetail.tag)
            holder.buttonedit.isEnabled = true
        }, {
            holder.buttonedit.isEnabled = true
        })

    }
}
