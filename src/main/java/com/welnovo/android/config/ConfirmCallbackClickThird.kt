/*
 * Calls the callback on a click first, and after it returns dismisses the dialog.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmCallbackClickThird(private val callback: () -> Unit, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback()
        dialog.dismiss()
    }
}
