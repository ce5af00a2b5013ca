/*
 * Runs the optional afterClose function, if one is given, whenever the dialog is dismissed.
 */
package com.welnovo.android.config

import android.content.DialogInterface

internal class InstructionDismissedListener(private val afterClose: (() -> Unit)?) : DialogInterface.OnDismissListener{
    override fun onDismiss(dialogInterface: DialogInterface?) {
        afterClose?.invoke()
    }

}
