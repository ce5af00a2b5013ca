/*
 * Dismisses the held dialog whenever the view is clicked; nothing else runs.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class ConfirmDismissClickSecond(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
