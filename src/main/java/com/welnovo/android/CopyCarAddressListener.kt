/*
 * Copies the logged-in user's name, the address and the phone number as one line, then shows a
 * confirmation; without a login it does nothing.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.config.Center

class CopyCarAddressListener(val owner: ContactClickListener): View.OnClickListener {
    override fun onClick(v: View?) {
        val auth = Center.getLogin(owner.fragment.activity!!.applicationContext)
        if (auth != null) {
            // Example: username "Ann", address "X" and tel "1" give "Ann X Tel.1".
            val text = auth.username + " " + owner.address + " Tel." + owner.tel
            Center.copyText(owner.fragment.activity!!.applicationContext, text)
            Center.showDialogCopy(owner.fragment.activity!!, owner.fragment.activity!!.applicationContext)
        }
    }
}
