/*
 * On a click, runs the supplied dismiss function first and then closes the dialog itself.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmDismissCallbackClick(private val dismiss: () -> Unit, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dismiss()
        dialog.dismiss()
    }

}
