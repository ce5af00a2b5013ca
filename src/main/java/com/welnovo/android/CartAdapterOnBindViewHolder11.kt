/*
 * Raises a cart item's quantity by one on click, updating the Cart model and the displayed amount,
 * and restores full opacity on the delete view once the count passes one.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.models.Cart

internal class CartAdapterOnBindViewHolder11 constructor(private val holder: RecyclerView.ViewHolder, private val cart: Cart) : View.OnClickListener {
    override fun onClick(v: View?) {
        val cartHolder = holder as CartActivity.CartHolder
        if (cartHolder.ckbox.tag != null && cartHolder.ckbox.tag !is Int) {
           return
        }
        var num: Int? = 0
        try {
            val tmp = Integer.parseInt(cart.amount)
            num = tmp
        } catch (ex: Exception) {
            // not a number, treat the amount as 0
        }
        // An amount that does not parse counts as 0 and stops here, so "0" stays 0 while "1"
        // becomes 2.
        if (num!! < 1) {
            return
        }
        num = num + 1
        cart.amount = num.toString()
        cartHolder.amount.setText(num.toString())
        if (num > 1) {
            cartHolder.delete.alpha = 1f
        }
    }
}
