package com.welnovo.android

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom

/**
 * The service agreement, opened from the account screen. Title and text are the server's
 * resource texts "agreement" and "agreement_value"; the text may hold HTML.
 */
class AgreementActivity : AppCompatActivityCustom() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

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
    }
}
