/*
 * Shows the service agreement. onCreate inflates a layout holding a toolbar and a WebView, then
 * calls showAgreement, which ConditionActivity also uses. showAgreement puts the server texts into
 * both views and makes the toolbar's back arrow finish the screen.
 */
package com.welnovo.android

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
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
        // This call must follow setContentView, because showAgreement looks up R.id.toolbar and
        // R.id.mWebview in the inflated layout.
        showAgreement(this)
    }
}

/**
 * Fills the toolbar and the text of an agreement screen (this one and ConditionActivity).
 */
internal fun showAgreement(activity: AppCompatActivity) {
    val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = Center.getResource(activity.applicationContext, "agreement")
    activity.setSupportActionBar(toolbar)
    // The !! holds because setSupportActionBar has just installed the toolbar as the action bar.
    activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    toolbar.setNavigationOnClickListener { activity.finish() }

    // loadDataWithBaseURL takes the HTML as it is, so the server text needs no percent-escaping.
    activity.findViewById<WebView>(R.id.mWebview).loadDataWithBaseURL(
        null,
        Center.getResource(activity.applicationContext, "agreement_value"),
        "text/html; charset=utf-8",
        "UTF-8",
        null
    )
}
