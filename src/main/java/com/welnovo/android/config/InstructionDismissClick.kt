/*
 * Dismisses the dialog on a click and does nothing else.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class InstructionDismissClick(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
