/*
 * Writes a picked date into the shared calendar and shows it in the text field as day/month/year.
 */
package com.welnovo.android.config

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar

internal class DateSetListener(private val cal: Calendar, private val textEdit: EditText) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // The picker's month is zero-based, so month 0 prints as 01; day and month are padded to
        // two digits.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        textEdit.setText(sdf.format(cal.time))
    }
}
