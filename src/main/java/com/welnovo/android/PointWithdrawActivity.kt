/*
 * Shows the user's current point balance and submits a cash withdrawal through two server calls.
 * On start the balance is fetched and written both to a label and to the editable amount field.
 * Pressing the action button normalises the amount and asks the server to check it; only a passing
 * check opens a confirmation, whose accept path sends the save request. The progress dialog, the
 * button's enabled state and the amount field are shared across these asynchronous callbacks. A
 * successful save sets an OK result and closes the screen once its message is acknowledged.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.apisend.SendWithDraw
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import kotlinx.android.synthetic.main.activity_point_withdraw.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PointWithdrawActivity : AppCompatActivityCustom() {

    /**
     * Written and read only inside loadPoint's response; chkSave declares a local with the same
     * name that shadows this field.
     */
    private var point: Double = 0.0
    /**
     * Built once in onCreate, before any tap can start a request, and shared by the check and the
     * save calls.
     */
    var progressDialog: AlertDialog? = null

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
        const val START_ACTIVITY_BANK_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_withdraw)
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()
        setupViews()
        setupEvent()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The non-null assertion relies on setSupportActionBar having just installed the toolbar
        // as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupEvent() {
        val onClickListener = View.OnClickListener { view ->
            // The button stays disabled while the check, the confirm dialog and the save request
            // are pending, so one tap cannot submit twice; a failed check enables it again.
            view.isEnabled = false
            chkSave {
                // The second lambda runs on every dismissal of the confirmation, a confirmed one
                // too, so it re-enables the button only when the withdrawal was not sent.
                var sent = false
                Center.confirm(this@PointWithdrawActivity, {
                    // Set before the request starts, so the dismissal lambda sees it and leaves
                    // the button disabled while the save is in flight.
                    sent = true
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    val login = Center.getLogin(applicationContext)
                    // Reads the field after chkSave has rewritten it in normalised form, so the
                    // saved amount matches the one the server checked, for example "1500.0" for a
                    // typed "1,500".
                    val param = SendWithDraw(username = login?.username ?: "", password = login?.password ?: "", wantcash = mAmountValue.text.toString())
                    ApiInterface.getClient().savePointWithDraw(data = param).enqueue(object : Callback<ResponseBean> {
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                            view.isEnabled = true
                            Center.showMessage(this@PointWithdrawActivity, "Error call service")
                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            val body = response.body()
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                            if (body != null && response.isSuccessful) {
                                if (body.isError) {
                                    view.isEnabled = true
                                    Center.showMessage(this@PointWithdrawActivity, body.message)
                                } else {
                                    view.isEnabled = true
                                    // Only after this message is closed does the activity set its
                                    // result and finish, so the user sees the server's
                                    // confirmation text first.
                                    Center.showMessage(this@PointWithdrawActivity, body.message) {
                                        sendDataBackToPreviousActivity()
                                        finish()
                                    }
                                }
                            } else {

                                // A non-2xx status or an empty body lands here, with a fixed
                                // message instead of the server's.
                                view.isEnabled = true
                                Center.showMessage(this@PointWithdrawActivity, "Error call service")
                            }
                        }
                    })
                }, {
                    if (!sent) view.isEnabled = true
                })

            }
        }

        mBottomAction.setOnClickListener(onClickListener)
    }

    /**
     * Normalises the amount, asks the server whether the withdrawal is allowed, and invokes
     * callback only when it is; no local comparison with the loaded balance is made.
     */
    fun chkSave(callback: () -> Unit) {
        var point = 0.0
        // Trace: "1,250.5" loses its comma, parses to 1250.5 and is written back as "1250.5"; text
        // that does not parse, such as "abc", becomes 0.0 and "0.0" is sent.
        var pointStr = mAmountValue.text.toString().replace(",", "")
        if (pointStr.toDoubleOrNull() != null) {
            point = pointStr.toDouble()
        }
        pointStr = point.toString()
        mAmountValue.setText(pointStr)

        val login = Center.getLogin(applicationContext)
        val param = SendWithDraw(username = login?.username ?: "", password = login?.password ?: "", wantcash = pointStr)
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        // Every failure path below re-enables the button, because the click handler disabled it
        // before calling this method.
        ApiInterface.getClient().checkPointWithDraw(data = param).enqueue(object : Callback<ResponseBean> {
            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                Center.showMessage(this@PointWithdrawActivity, "Error call service")
                mBottomAction.isEnabled = true
            }

            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                val body = response.body()
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                // The callback runs only on a successful response whose body is not an error, so
                // the confirm dialog never opens otherwise; then the button is enabled again.
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        Center.showMessage(this@PointWithdrawActivity, body.message)
                        mBottomAction.isEnabled = true
                    } else {
                        // Here the callback opens the confirmation dialog; the button stays
                        // disabled until that dialog or the save request re-enables it.
                        callback()
                    }
                } else {
                    Center.showMessage(this@PointWithdrawActivity, "Error call service")
                    mBottomAction.isEnabled = true
                }
            }
        })
    }

    private fun setupViews() {
        // Each label text is looked up by key through Center.getResource; the keys are passed as
        // they stand.
        toolbar.title = Center.getResource(applicationContext, "withdraw_cash")
        mPoint.text = Center.getResource(applicationContext, "your_point")
        mAmount.text = Center.getResource(applicationContext, "avaliable_point")
        mHeader1.text = Center.getResource(applicationContext, "detail")

        mPointPostfix.text = "p"

        mBottomAction.text = Center.getResource(applicationContext, "save_button")
        // The balance is fetched once per onCreate; nothing here waits for it to finish.
        loadPoint {

        }

    }

    /**
     * Fetches the current balance with the stored login and fills the balance label and amount
     * field; callback runs only after a successful, non-empty response.
     */
    fun loadPoint(callback: () -> Unit) {

        val login = Center.getLogin(applicationContext)
        val param = SendLogin(username = login?.username ?: "", password = login?.password ?: "")
        ApiInterface.getClient().getPointCurrent(data = param).enqueue(object : retrofit2.Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                // A network failure is only logged: the labels keep their layout text and callback
                // is not invoked.
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val body = response.body()
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        Center.showMessage(this@PointWithdrawActivity, body.message)
                    } else {
                        //get point
                        point = if (body.obj.toDoubleOrNull() != null) {
                            body.obj.toDouble()
                        } else {
                            0.0
                        }
                    }
                    // Runs for error bodies too, then showing the previous value, 0.0 on first
                    // load; the amount field is prefilled with the full balance, for example
                    // "320.5".
                    mPointValue.text = Center.format(point) + " p"
                    mAmountValue.setText(point.toString())
                    callback()
                }
            }
        })

    }

    internal fun sendDataBackToPreviousActivity() {
        // Hands back the intent this activity was started with, marked RESULT_OK, to the caller's
        // onActivityResult.
        setResult(Activity.RESULT_OK, intent)
    }
}
