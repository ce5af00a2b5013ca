/*
 * Closes the given dialog on any click, with no other action.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmDismissClick(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
