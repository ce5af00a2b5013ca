package com.welnovo.android.config

import android.app.Dialog
import java.util.TimerTask

/**
 * Dismisses the dialog when a Timer runs this task, on the timer's own thread.
 */
class DialogDismissTask(private val dialog: Dialog): TimerTask() {
    override fun run() {
        dialog.dismiss()
    }
}
