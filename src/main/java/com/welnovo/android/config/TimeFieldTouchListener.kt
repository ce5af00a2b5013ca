/*
 * When a touch on the field lifts, opens a 24-hour time picker preset from the shared calendar and
 * hides the keyboard.
 */
package com.welnovo.android.config

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import java.util.Calendar

internal class TimeFieldTouchListener(private val context: Context, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val cal: Calendar, private val activity: Activity?): View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            TimePickerDialog(context,
                    timeSetListener,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    true).show()

            Center.hideKeyboard(activity)
        }

        // Every touch event is consumed, so the view's own touch handling never runs and down or
        // move events do nothing.
        return true
    }

}
