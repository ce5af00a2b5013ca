/*
 * Stores a picked hour and minute in the shared calendar and shows them in the field as 24-hour
 * HH:mm.
 */
package com.welnovo.android.config

import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar

internal class TimeSetListener(private val cal: Calendar, private val textEdit: EditText) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)
        // Hour 9 and minute 5 print as 09:05; the calendar's date fields stay as they were.
        val sdf = SimpleDateFormat("HH:mm")
        textEdit.setText(sdf.format(cal.time))
    }
}
