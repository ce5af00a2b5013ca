/*
 * Forwards every dismissal of the dialog to the supplied function; the reporting dialog is not
 * used.
 */
package com.welnovo.android.config

import android.content.DialogInterface

internal class ConfirmDismissListener(private val dismiss: () -> Unit) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        dismiss()
    }

}
