package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.widget.Toolbar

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

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "agreement")
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<WebView>(R.id.mWebview).loadDataWithBaseURL(
            null,
            Center.getResource(applicationContext, "agreement_value"),
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )

        val accept = findViewById<Button>(R.id.mAccept)
        accept.text = Center.getResource(applicationContext, "confirm")
        accept.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("data", true))
            finish()
        }
    }
}
