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
        val resultIntent = this.intent

        // The launching intent is handed back as result data, so the caller gets back the extras
        // it sent.
        setResult(Activity.RESULT_OK, resultIntent)


    } // sendDataBackToPreviousActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_completed)

        val btnSetting = findViewById<ImageView>(R.id.close2)
        // Closing only finishes the screen; unless setResult ran first, the caller receives
        // RESULT_CANCELED.
        btnSetting.setOnClickListener { finish() }

        val txtFIO = findViewById<TextView>(R.id.cp1)
        txtFIO.text = "Reset completed"

        val txtEmail = findViewById<TextView>(R.id.cp2)
        // Unlike the fixed heading, this message is looked up by key at runtime.
        txtEmail.text = Center.getResource(applicationContext, "success_reset_password")

        findViewById<ImageView>(R.id.comp).setImageResource(R.drawable.completed)
        findViewById<ImageView>(R.id.close2).setImageResource(R.drawable.closel)

    } // onCreate

} // ResetcompletedActivity
