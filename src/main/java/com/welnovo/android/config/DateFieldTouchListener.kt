/*
 * When a touch on the field lifts, opens a date picker preset from the shared calendar and hides
 * the keyboard; the chosen date goes to the given set listener.
 */
package com.welnovo.android.config

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import java.util.Calendar

internal class DateFieldTouchListener(private val context: Context, private val dateSetListener: DatePickerDialog.OnDateSetListener, private val cal: Calendar, private val activity: Activity?): View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            DatePickerDialog(context,
                    dateSetListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show()

            Center.hideKeyboard(activity)
        }
        // Returning true consumes every touch event, so the view's own touch handling never runs
        // and down or move events do nothing.
        return true

    }

}
