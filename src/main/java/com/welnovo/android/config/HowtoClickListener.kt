/*
 * On a click, runs the optional callback if one is given, then dismisses the dialog.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class HowtoClickListener(private val callback: (() -> Unit)?, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback?.invoke()
        dialog.dismiss()
    }

}
