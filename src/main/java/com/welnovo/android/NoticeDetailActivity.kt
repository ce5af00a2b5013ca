/*
 * Shows one notice passed in the launching intent under the "product" extra: its number becomes
 * the toolbar title, a text view shows a fixed label followed by its creation date, and a WebView
 * renders its text. onCreate reads the extra before setupViews runs so the views have data, then
 * sets up the toolbar with a back arrow that closes the screen.
 */
package com.welnovo.android

import android.os.Bundle
import android.webkit.WebSettings
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Notice

import kotlinx.android.synthetic.main.activity_notice_detail.*

class NoticeDetailActivity : AppCompatActivityCustom() {

    // Stays null when the intent has no "product" extra, and every view then falls back to empty
    // text.
    private var item: Notice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_detail)

        item = intent.getParcelableExtra("product")

        setupViews()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar on the line above having installed the toolbar as
        // the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupViews() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "${item?.notice_no ?: ""}"

        findViewById<TextView>(R.id.mTitle).text = "แจ้งข่าวประกาศ  •  วันที่ ${(item?.create_date ?: "")}"

        // The notice text is HTML, so the WebView gets it with its tags; a missing text shows an
        // empty page.
        val mHtml = item?.text ?: ""

        // The charset goes in both the MIME type and the encoding argument, so non-ASCII
        // characters in the notice are decoded as UTF-8.
        mWebview.loadDataWithBaseURL(
            null,
            mHtml,
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )
        mWebview.setPadding(0, 0, 0, 0)
        mWebview.setInitialScale(1)
        // A wide viewport with initial scale 1 starts the page zoomed out to its full width, and
        // built-in zoom keeps pinch zoom while the on-screen zoom buttons stay hidden.
        mWebview.settings.useWideViewPort = true
        mWebview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        mWebview.settings.setSupportZoom(true)
        mWebview.settings.displayZoomControls = false
        mWebview.settings.builtInZoomControls = true
    }
}
