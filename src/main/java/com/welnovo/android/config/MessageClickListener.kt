/*
 * Runs the optional callback, if one is given, and then dismisses the dialog on a click.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class MessageClickListener(private val callback: (() -> Unit)?, val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback?.invoke()
        dialog.dismiss()
    }
}
