/*
 * When a shop checkbox changes, gives the shop entry and every item under it the same selected
 * state, then recounts selections and redraws the cart list.
 */
package com.welnovo.android

import android.widget.CompoundButton

internal class CartAdapterOnBindViewHolder18 constructor(private val adapter: CartActivity.CartAdapter, private val index: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        adapter.activity.checkboxList[index].is_select = isChecked
        adapter.activity.checkboxList[index].list?.forEach {
            it.is_select = isChecked
        }
        adapter.activity.setCountItem()
        adapter.activity.mCartAdapter.notifyDataSetChanged()
    }
}
