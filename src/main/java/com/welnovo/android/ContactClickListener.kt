/*
 * Opens a dialog with two buttons whose labels come from Center resources. Each button gets a copy
 * listener that reads this listener's fragment, address and tel to copy either a car or a sea
 * address.
 */
package com.welnovo.android

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.welnovo.android.config.Center

class ContactClickListener(val fragment: MenuFragment, val address: String, val tel: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Returns early when the fragment is detached, since the later activity!! calls would
        // throw.
        if (fragment.activity == null) return
        val dialogview = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_choose_address, null, false)
        val dialog = Dialog(fragment.activity!!)
        dialog.setContentView(dialogview)
        dialog.findViewById<Button>(R.id.mAddressCar).text = Center.getResource(fragment.activity!!.applicationContext, "copy_address")
        dialog.findViewById<Button>(R.id.mAddressSea).text = Center.getResource(fragment.activity!!.applicationContext, "copy_address_sea")
        dialog.findViewById<Button>(R.id.mAddressCar).setOnClickListener(CopyCarAddressListener(this))
        dialog.findViewById<Button>(R.id.mAddressSea).setOnClickListener(CopySeaAddressListener(this))
        dialog.show()
    }

}
