/*
 * Lets a user request a password reset by username: after confirming a dialog, the typed name is
 * sent to the server through a queued Retrofit call. The save button stays disabled while the
 * request is pending. It is re-enabled on a network failure, or when the server replies with an
 * error flag, whose message is then shown. A successful, error-free reply opens the completion
 * screen and sets this activity's result to OK.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.welnovo.android.apisend.SendUsername
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.activity_lost_password.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LostpasswordActivity : AppCompatActivityCustom() {

    /**
     * Only ever used through safe calls, so showing and dismissing do nothing while it is null.
     */
    private var progressDialog: AlertDialog? = null

    var page: Int = 1
    var search: String = ""

    fun sendDataBackToPreviousActivity() {
        // Returns the launching intent itself with RESULT_OK; this does not finish the activity.
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lost_password)

        lp1.text = "Enter your username below to receive your password reset instructions"
        mSave.text = Center.getResource(applicationContext, "reset_password")

        close.setImageResource(R.drawable.closel)
        close.setOnClickListener {
            finish()
        }
        mSave.setOnClickListener {
            // chkSave currently always returns true, so every tap reaches the confirmation dialog.
            if (chkSave()) {

                Center.confirm(this, Center.getResource(applicationContext, "approve_question_desc"), {
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }

                    // Disabled before enqueueing so repeated taps cannot queue duplicate requests
                    // until a callback re-enables it.
                    mSave.isEnabled = false

                    val request = SendUsername(textlp1.text.toString())

                    // Retrofit on Android delivers these callbacks on the main thread, which is
                    // why mSave is touched directly in them.
                    ApiInterface.getClient().getLostpassword(data = request).enqueue(object : Callback<ResponseBean> {

                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            mSave.isEnabled = true
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                        }

                        override fun onResponse(call: Call<ResponseBean>,
                                                response: Response<ResponseBean>) {
                            val resource = response.body()
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }

                            // A non-2xx status or empty body matches neither branch, so the button
                            // stays disabled and no message appears.
                            if (resource != null && response.isSuccessful) {
                                if (resource.isError) {
                                    mSave.isEnabled = true
                                    Center.showMessage(this@LostpasswordActivity, resource.message)
                                } else {
                                    val intent = Intent(applicationContext, ResetcompletedActivity::class.java)
                                    startActivityForResult(intent, 99)
                                    // The result is set after the completion screen starts,
                                    // leaving this activity open beneath it.
                                    sendDataBackToPreviousActivity()
                                }
                            }
                        }
                    })

                })
            }
        }
    }


    /**
     * Runs before the confirmation dialog; returning false would stop the request.
     */
    fun chkSave(): Boolean {
        var msg = ""

        // Shows the message if one is set, but never blocks saving
        if (msg != "") {
            Center.showMessage(this, msg)
        }
        return true
    }
}
