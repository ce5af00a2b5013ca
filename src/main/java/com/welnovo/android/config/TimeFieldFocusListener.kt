/*
 * Opens a 24-hour time picker preset to the shared calendar's hour and minute when the field gains
 * focus, then hides the keyboard.
 */
package com.welnovo.android.config

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import java.util.Calendar

internal class TimeFieldFocusListener(private val context: Context, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val cal: Calendar, private val activity: Activity?): View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Focus loss also reaches this method and is ignored, so the picker opens only on gaining
        // focus.
        if(!hasFocus)
            return

        TimePickerDialog(context,
                timeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true).show()

        Center.hideKeyboard(activity)
    }

}
