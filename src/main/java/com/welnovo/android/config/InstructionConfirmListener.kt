/*
 * On a click, calls the callback first and then dismisses the dialog it was given.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class InstructionConfirmListener(private val callback: () -> Unit, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback()
        dialog.dismiss()
    }

}
