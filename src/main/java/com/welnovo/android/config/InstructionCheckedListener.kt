/*
 * Passes each new checked state to Center.saveNeverShowInstructionFirst with the application
 * context, so the stored choice follows the box.
 */
package com.welnovo.android.config

import android.app.Activity
import android.widget.CompoundButton

internal class InstructionCheckedListener(private val activity: Activity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        Center.saveNeverShowInstructionFirst(activity.applicationContext, isChecked)
    }

}
