/*
 * Opens a date picker preset to the shared calendar's year, month and day when the field gains
 * focus, then hides the keyboard; the chosen date goes to the given set listener.
 */
package com.welnovo.android.config

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import java.util.Calendar

internal class DateFieldFocusListener(private val context: Context, private val dateSetListener: DatePickerDialog.OnDateSetListener, private val cal: Calendar, private val activity: Activity?): View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Losing focus also reaches this method and is ignored, so the picker opens only on
        // gaining focus.
        if(!hasFocus)
            return

        DatePickerDialog(context,
                dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show()

        Center.hideKeyboard(activity)
    }

}
