/*
 * Shows a fixed confirmation screen after a password reset, with a hard-coded title, a message
 * that Center looks up by key, a completion image and a close icon. Tapping the close icon only
 * finishes the activity. The title and message are set once in onCreate.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom

class ResetcompletedActivity : AppCompatActivityCustom() {
    var page = 1
    var search = ""
    private var allow_edit = false
    private var progressDialog: AlertDialog? = null


    private fun sendDataBackToPreviousActivity() {
        // Returns RESULT_OK to the caller, with the Intent that started this activity as the
        // result data.
        setResult(Activity.RESULT_OK, intent)


    } // sendDataBackToPreviousActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_completed)

        val btnClose = findViewById<ImageView>(R.id.close2)
        // No result is set on this path, so a caller waiting for one gets Android's default
        // RESULT_CANCELED.
        btnClose.setOnClickListener { finish() }

        val txtTitle = findViewById<TextView>(R.id.cp1)
        txtTitle.text = "Reset completed"

        val txtMessage = findViewById<TextView>(R.id.cp2)
        // The message comes from Center under the key success_reset_password, resolved with the
        // application context.
        txtMessage.text = Center.getResource(applicationContext, "success_reset_password")

        findViewById<ImageView>(R.id.comp).setImageResource(R.drawable.completed)
        // This is the same close2 view whose click listener is attached above.
        findViewById<ImageView>(R.id.close2).setImageResource(R.drawable.closel)

    } // onCreate

} // ResetcompletedActivity
