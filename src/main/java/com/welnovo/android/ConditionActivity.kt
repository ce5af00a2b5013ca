/*
 * Shows the terms for acceptance. showAgreement fills the toolbar and the WebView, and the accept
 * button, labelled with the server text "confirm", sets the result and closes the screen.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomEmpty

/**
 * The terms shown during registration: the same server texts as AgreementActivity. Accepting
 * returns RESULT_OK with "data" = true, which ticks RegisterActivity's acceptance box; leaving
 * another way returns RESULT_CANCELED and the box stays as it was.
 */
class ConditionActivity : AppCompatActivityCustomEmpty() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_condition)
        // The toolbar's back arrow calls finish without setResult, which is how the
        // RESULT_CANCELED case arises.
        showAgreement(this)

        val accept = findViewById<Button>(R.id.mAccept)
        accept.text = Center.getResource(applicationContext, "confirm")
        accept.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("data", true))
            finish()
        }
    }
}
