/*
 * Copies a sea-tagged line with the logged-in user's name, the address and the phone number, then
 * shows a confirmation; without a login it does nothing.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.config.Center

class CopySeaAddressListener(val owner: ContactClickListener): View.OnClickListener {

    override fun onClick(v: View?) {
        val auth = Center.getLogin(owner.fragment.activity!!.applicationContext)
        if (auth != null) {
            // Differs from the car text only by "(SEA)" right after the name: "Ann", "X" and "1"
            // give "Ann(SEA) X Tel.1".
            val text = auth.username + "(SEA) " + owner.address + " Tel." + owner.tel
            Center.copyText(owner.fragment.activity!!.applicationContext, text)
            Center.showDialogCopy(owner.fragment.activity!!, owner.fragment.activity!!.applicationContext)
        }
    }
}
