/*
 * Shows HTML content fetched from the server for a request passed in by the caller. onCreate reads
 * a SendExample from the intent extra "sendExample", then setupViews posts it through getExample.
 * The returned string body is rendered in the WebView as UTF-8 HTML.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.apisend.SendExample
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExampleActivity : AppCompatActivityCustom() {

    private lateinit var sendExample: SendExample
    var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_example)

        // sendExample is lateinit, so it must be assigned here before setupViews reads it.
        sendExample = intent.getParcelableExtra<SendExample>("sendExample")

        setupViews()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    fun setupViews() {

        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        ApiInterface.client.getExample(data = sendExample).enqueue(object : Callback<String> {
            // A network failure is only logged; the page stays empty.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("feed_network", t.message.toString())

            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                doAsync {
                    uiThread {
                        progressDialog?.hide()
                    }
                }
                var content = response.body()
                findViewById<WebView>(R.id.webview).fitsSystemWindows = true

                // A null base URL means relative links and resources in the HTML are not resolved
                // against any server address.
                findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "UTF-8", null);

            }
        })
    }


}
