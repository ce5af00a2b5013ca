/*
 * Runs the supplied callback when the view is clicked, then closes the held dialog.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmCallbackClickSecond(private val callback: () -> Unit, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback()
        dialog.dismiss()
    }
}
