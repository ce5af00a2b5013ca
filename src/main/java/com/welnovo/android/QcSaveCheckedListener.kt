/*
 * Writes a shop's QC checkbox into its HeaderShop and saves it through the cart activity, which
 * receives the whole shop with both flags. A setChecked call from code that changes the state also
 * saves.
 */
package com.welnovo.android

import android.widget.CompoundButton
import com.welnovo.android.models.HeaderShop

internal class QcSaveCheckedListener constructor(private val adapter: CartActivity.CartAdapter, private val shop: HeaderShop) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        // Stored as the strings "1" or "0", then saved through the activity on every toggle.
        shop.is_qc = if (isChecked) "1" else "0"
        adapter.activity.saveCraftQc(shop)
    }
}
