/*
 * Lowers a cart item's quantity by one on click, writing the new count to both the Cart model and
 * the holder's amount field. Once the count reaches one, it dims the delete view to half opacity.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.models.Cart

internal class CartAdapterOnBindViewHolder10 constructor(private val holder: RecyclerView.ViewHolder, private val cart: Cart) : View.OnClickListener {
    override fun onClick(v: View?) {
        val cartHolder = holder as CartActivity.CartHolder
        // The click is skipped when the checkbox tag holds something other than an Int.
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
        // An amount that does not parse counts as 0, so amounts of 0 or 1 never go lower. For
        // example, "3" becomes 2 and the delete view stays fully opaque.
        if (num!! <= 1) {
            return
        }
        num = num - 1
        cart.amount = num.toString()
        cartHolder.amount.setText(num.toString())
        if (num == 1) {
            cartHolder.delete.alpha = 0.5f
        }
        if (num > 1) {
            cartHolder.delete.alpha = 1f
        }
    }
}
