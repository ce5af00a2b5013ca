/*
 * Runs the given callback on a click and only then dismisses the dialog.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmCallbackClick(private val callback: () -> Unit, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback()
        dialog.dismiss()
    }
}
