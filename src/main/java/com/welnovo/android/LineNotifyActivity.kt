/*
 * Shows whether the logged-in user's account is linked to LINE Notify, and lets them link or
 * unlink it. loadUrl asks the server, through ApiInterface, for the link URL and the current LINE
 * user id, and stores them in url and isConnect. setButton turns that state into the message,
 * label and color of the single action button. A tap on the button either opens url in a browser
 * or, after confirmation, sends a revoke request and then reloads the state. loadUrl runs in
 * onCreate and again in every onResume, so the state is fetched again whenever the user returns
 * from the browser.
 */
package com.welnovo.android

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.LineNotifyBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LineNotifyActivity : AppCompatActivityCustom() {

    /**
     * Empty until the first non-error loadUrl result; the button stays disabled until then, so
     * connect() can only be reached once a URL has been loaded.
     */
    var url = ""
    /**
     * Set from line_uid on each successful load; it decides whether a tap revokes or connects.
     */
    var isConnect = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linenotify)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "line_notify")
        loadUrl()
        findViewById<Button>(R.id.mBottomAction).setOnClickListener {
            if (isConnect) {
                Center.confirm(this@LineNotifyActivity, "ต้องการยกเลิกการเชื่อมต่อ") {
                    // With no stored login id, the request is sent for user "0".
                    val userId = Center.getUserIdLogin(applicationContext) ?: "0"
                    ApiInterface.client.getLineNotifyRevoke(userId).enqueue(object : Callback<ResponseBean> {
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            Log.e("feed_network", t.message.toString())

                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            val obj = response.body()

                            // A null body or unsuccessful status is ignored here; only an error
                            // flagged by the server is shown to the user.
                            if (obj != null && response.isSuccessful) {

                                if (obj.isError) {
                                    Center.showMessage(this@LineNotifyActivity, obj.message)
                                } else {
                                    // Reloading disables the button and fetches again, so
                                    // isConnect turns false only once the server no longer returns
                                    // a line_uid.
                                    loadUrl()
                                }
                            }
                        }
                    })
                }
            } else {
                connect()
            }
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        loadUrl()
    }

    fun connect() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // Request code 99 is passed with the browser intent; loadUrl in onResume picks up the new
        // link state when the user comes back.
        startActivityForResult(i, 99)
    }

    fun setButton() {
        if (isConnect) {
            findViewById<TextView>(R.id.mMessage).text = "เชื่อมต่อแล้ว"
            findViewById<Button>(R.id.mBottomAction).text = "ยกเลิกการเชื่อมต่อ"
            findViewById<Button>(R.id.mBottomAction).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRedPig))
        } else {
            findViewById<TextView>(R.id.mMessage).text = "ยังไม่ได้เชื่อมต่อ"
            findViewById<Button>(R.id.mBottomAction).text = "เชื่อมต่อ"
            findViewById<Button>(R.id.mBottomAction).setBackgroundColor(Color.parseColor("#01b501"))
        }
    }

    fun loadUrl() {

        val userId = Center.getUserIdLogin(applicationContext) ?: "0"
        val req = ApiInterface.client.getLineNotifyUrl(userId)
        findViewById<Button>(R.id.mBottomAction).text = "กำลังโหลดข้อมูล..."
        findViewById<Button>(R.id.mBottomAction).isEnabled = false
        findViewById<Button>(R.id.mBottomAction).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBackgroundGray))
        req.enqueue(object : Callback<LineNotifyBean> {
            // On failure only a log line is written, and the button keeps the disabled loading
            // text set above.
            override fun onFailure(call: Call<LineNotifyBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())

            }

            override fun onResponse(call: Call<LineNotifyBean>, response: Response<LineNotifyBean>) {
                val obj = response.body()
                // The button is re-enabled, with its text and color, only by a non-error result:
                // connect() needs the URL that it carries.
                if (obj != null && response.isSuccessful) {

                    if (obj.isError) {
                        Center.showMessage(this@LineNotifyActivity, obj.message)
                    } else {
                        findViewById<Button>(R.id.mBottomAction).isEnabled = true
                        url = obj.obj.url
                        // A LINE user id means the account is already linked
                        isConnect = (obj.obj.line_uid ?: "") != ""
                        setButton()
                    }
                }
            }
        })
    }

}
