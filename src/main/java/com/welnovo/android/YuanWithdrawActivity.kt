/*
 * Shows a yuan balance withdrawal screen and runs it through three server steps. On start it
 * labels the views, fetches the current balance and only then the exchange rate. A tap on the
 * bottom button normalizes the entered amount and asks the server to check it. If the check
 * passes, the user confirms, the withdrawal is sent, and a successful reply sets RESULT_OK and
 * closes the screen. The check and send steps share the progress dialog, and the yuan and rate
 * fields hold the last values loaded.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.apisend.SendWithDraw
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import kotlinx.android.synthetic.main.activity_balance_cn_withdraw.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class YuanWithdrawActivity : AppCompatActivityCustom() {
    /**
     * Set only from a non-error rate response and used only for display; it stays 0.0 until then.
     */
    private var rate = 0.0
    /**
     * Balance parsed from the server's string value; an unparsable string gives 0.0.
     */
    private var yuan = 0.0

    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_cn_withdraw)

        // Built before setupEvent so the click handlers can use it; it is nullable, so they call
        // it with ?.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        setupViews()
        setupEvent()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Closing through the arrow sets no result, so the caller gets the default
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupEvent() {
        val button = findViewById<Button>(R.id.mBottomAction)
        button.setOnClickListener {
            // The block runs only after the server check returns a body with no error flag.
            chkSave {

                // Disable the button while the withdrawal is confirmed and sent
                button.isEnabled = false

                // The second lambda runs on every dismissal of the confirmation, a confirmed one
                // too, so it re-enables the button only when the withdrawal was not sent.
                var sent = false
                Center.confirm(this, {
                    sent = true
                    // Show load
                    doAsync { uiThread { progressDialog?.show() } }

                    // Call api
                    val login = Center.getLogin(applicationContext)
                    // chkSave has already rewritten this field to its normalized form, so "1,250"
                    // is sent as "1250.0".
                    val amount = mAmountValue.text.toString()

                    // With no stored login, empty credentials are sent and the server decides the
                    // outcome.
                    val send = SendWithDraw(login?.username ?: "", login?.password ?: "", amount)
                    ApiInterface.getClient().saveBalanceCnWithdraw(data = send).enqueue(object : Callback<ResponseBean> {
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            // Hide load
                            doAsync { uiThread {
                                progressDialog?.dismiss()
                                // A network failure shows no message, but the button comes back so
                                // the user can retry.
                                button.isEnabled = true
                            }}
                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            // Hide load
                            val result = response.body()
                            // The dialog is dismissed on every response, before the body is
                            // checked.
                            doAsync { uiThread { progressDialog?.dismiss()
                            }}

                            if (result != null && response.isSuccessful) {
                                if (result.isError) {
                                    button.isEnabled = true
                                    Center.showMessage(this@YuanWithdrawActivity, result.message)
                                } else {
                                    // The result is set and the screen finished only when the user
                                    // closes the success message.
                                    Center.showMessage(this@YuanWithdrawActivity, result.message, onDismiss = {
                                        // Send to parentActivity
                                        sendDataBackToPreviousActivity()
                                        finish()
                                    })
                                }
                                // Returning here skips the re-enable below, so the button stays
                                // disabled after success until the screen finishes.
                                return
                            }
                            // Reached when the request is unsuccessful or the body is empty; the
                            // button is re-enabled with no message.
                            button.isEnabled = true
                        }
                    })

                }, {
                    if (!sent) button.isEnabled = true
                })
            }
        }


    }

    /**
     * Strips commas and parses the amount as a Double, falling back to 0.0, so "abc" becomes
     * "0.0". The callback runs only on a successful, non-error reply. An empty or unsuccessful
     * reply only dismisses the dialog.
     */
    fun chkSave(callback:  () -> Unit) {
        // Validate the amount with the server
        var usableAmount = mAmountValue.text.toString().replace(",", "").toDoubleOrNull() ?: 0.0
        // Writes the parsed value back, so the field shows exactly the amount that is checked and
        // then sent.
        mAmountValue.setText(usableAmount.toString())
        val login = Center.getLogin(applicationContext)
        val amount = usableAmount.toString()
        val send = SendWithDraw(login?.username ?: "", login?.password ?: "", amount)

        doAsync { uiThread { progressDialog?.show() } }
        ApiInterface.getClient().checkBalanceCnWithdraw(data = send).enqueue(object : Callback<ResponseBean> {
            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                // Hide load
                doAsync { uiThread { progressDialog?.dismiss()}}
                // Only a transport failure gets this fixed text; server errors show the server's
                // own message.
                Center.showMessage(this@YuanWithdrawActivity, "Error call service")
            }
            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                // Hide load
                val result = response.body()
                doAsync { uiThread { progressDialog?.dismiss()}}

                if (result != null && response.isSuccessful) {
                    if (result.isError) {
                        Center.showMessage(this@YuanWithdrawActivity, result.message)
                    } else {
                        callback.invoke()
                    }
                }
            }
        })
    }


    private fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar).title = Center.getResource(applicationContext, "withdraw_cn")

        mYuan.text = Center.getResource(applicationContext, "cash_cn")
        mAmount.text = Center.getResource(applicationContext, "avaliable_yuan")
        mHeader1.text = Center.getResource(applicationContext, "detail")
        mRate.text = Center.getResource(applicationContext, "rate_yuan")
        mYuanPostfix.text = Center.getResource(applicationContext, "cn_currency")
        mBottomAction.text = Center.getResource(applicationContext, "save_button")

        // The rate is requested only after the balance reply arrives with a body. That includes an
        // error reply, after its message has been shown.
        loadYuan{
            loadRate()
        }


    }

    /**
     * Fetches the balance, shows it with the currency label and prefills the amount field with the
     * whole balance. On an error reply the previous value of yuan, 0.0 at first, is still shown
     * and prefilled. A transport failure is only logged, so the callback never runs and the rate
     * stays unloaded.
     */
    fun loadYuan(callback:  () -> Unit) {

        val login = Center.getLogin(applicationContext)
        val send = SendLogin(login?.username ?: "", login?.password ?: "")
                val apiService = ApiInterface.getClient()
                val call = apiService.getBalanceCnCurrent(data = send)
                call.enqueue(object : Callback<ResponseStringBean> {
                    override fun onResponse(call: Call<ResponseStringBean>,
                                            response: Response<ResponseStringBean>) {
                        val result = response.body()
                        if (result != null && response.isSuccessful) {
                            if (result.isError) {
                                Center.showMessage(this@YuanWithdrawActivity, result.message)
                            } else {
                                yuan = result.obj.toDoubleOrNull() ?: 0.0
                            }
                            mYuanValue.text = "${Center.getResource(applicationContext, "cn_currency")} ${Center.format(yuan)}"
                            // For a balance of 1500 this prefills "1500.0", so the default request
                            // is the whole balance.
                            mAmountValue.setText(yuan.toString())
                            callback.invoke()
                        }
                    }

                    override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                        Log.e("feed_network", t.message.toString())
                    }
                })


    }

    /**
     * Passes the downloaded settings to Center, reads the exchange rate back, and shows it as "<cn
     * currency> 1 = <rate> <thai currency>". Errors are shown, and transport failures are only
     * logged.
     */
    fun loadRate() {
        val apiService = ApiInterface.getClient()
        val call = apiService.getRateAll()
        call.enqueue(object : Callback<SettingsBean> {
            override fun onResponse(call: Call<SettingsBean>,
                                    response: Response<SettingsBean>) {
                val settings = response.body()
                if (settings != null && response.isSuccessful) {
                    if (settings.isError) {
                        Center.showMessage(this@YuanWithdrawActivity, settings.message)
                    } else {
                        // The settings are stored before the rate is read on the next line.
                        Center.setRate(settings.obj)
                        rate = Center.getExchangeRate()

                        mRateValue.text = "${Center.getResource(applicationContext, "cn_currency")} 1 = ${Center.format(rate)} ${Center.getResource(applicationContext, "thai_currency")}"
                    }
                }
            }

            override fun onFailure(call: Call<SettingsBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }
        })
    }

    internal fun sendDataBackToPreviousActivity() {
        // Returns the activity's own launching intent as the result data.
        setResult(Activity.RESULT_OK, intent)
    }
}
