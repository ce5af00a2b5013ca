/*
 * On click, copies an item checkbox's state into the activity's checkboxList and recomputes
 * whether the owning shop counts as fully selected. It then refreshes the selected count and the
 * whole cart list.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class CartAdapterOnBindViewHolder12 constructor(private val adapter: CartActivity.CartAdapter, private val holder: RecyclerView.ViewHolder, private val indexShop: Int?, private val index: Int?) : View.OnClickListener {
    override fun onClick(v: View?) {
        val cartHolder = holder as CartActivity.CartHolder
        if (cartHolder.ckbox.tag == null || cartHolder.ckbox.tag is Int) {
            // A null shop or item index falls back to 0, and a missing item list leaves the item
            // unchanged.
            adapter.activity.checkboxList[indexShop ?: 0].list?.get(index ?: 0)?.is_select = holder.ckbox.isChecked ?: false
            var countActive = 0
            adapter.activity.checkboxList[indexShop ?: 0].list?.forEach {
                if (it.is_select == true) {
                    countActive++
                }
            }
            // the shop header is selected only when all of its items are selected
            adapter.activity.checkboxList[indexShop ?: 0].is_select = (countActive == adapter.activity.checkboxList[indexShop ?: 0].list!!.size)
        }

        // These calls run even when the tag check fails, so the count and list are refreshed on
        // every click.
        adapter.activity.setCountItem()
        adapter.activity.mCartAdapter.notifyDataSetChanged()
    }
}
