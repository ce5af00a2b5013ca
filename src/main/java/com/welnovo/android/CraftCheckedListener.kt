/*
 * Mirrors a checkbox onto the shop's is_craft flag as a string, storing "1" when checked and "0"
 * when unchecked.
 */
package com.welnovo.android

import android.widget.CompoundButton
import com.welnovo.android.models.HeaderShop

class CraftCheckedListener(private val shop: HeaderShop) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        shop.is_craft = if (isChecked) "1" else "0"
    }
}
