/*
 * A checked-change listener whose callback ignores every change it receives.
 */
package com.welnovo.android

import android.widget.CompoundButton

internal object CartAdapterOnBindViewHolder15 : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {}
}
