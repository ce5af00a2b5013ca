/*
 * Lets a logged-in user create an Alipay transfer order: it shows the user's cash balance and the
 * current rate, caps the amount they may request, and sends encrypted Taobao and Alipay
 * credentials with an optional image to the server. Setup runs in a fixed order: loadCash must
 * finish before loadRate, because the cap is computed from both values. On a confirmed save it
 * disables the button and shows a progress dialog. The button is re-enabled on any failure, and on
 * success the activity returns RESULT_OK to its caller.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.welnovo.android.apisend.SendAlipay
import com.welnovo.android.config.Center
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlipayCreateActivity : AppCompatActivityCustomWithPicker() {
    companion object {
        const val START_ACTIVITY_REQUEST_CODE: Int = 0
    }
    /**
     * Built in onCreate before setupEvent runs, so the save handler always finds it set. It is
     * shown before the request and dismissed in both network callbacks.
     */
    var progressDialog: AlertDialog? = null

    /**
     * Balance from getUserCash. It stays 0.0 if the call errors or the value does not parse.
     */
    private var cash: Double = 0.0
    private var rate: Double = 0.0
    /**
     * Largest amount in the "cn_currency" unit the user may request, rounded down to two decimals.
     * It stays 0.0 until loadRate succeeds, and chkSave compares against it.
     */
    private var maxYuan: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_create)
        // Created here because setupEvent, called two lines below, wires the save button that
        // shows this dialog.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()
        setupViews()
        setupEvent()

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupViews() {
        // The delete button starts hidden. Only the picker listeners set up in setupPicker act on
        // it later.
        findViewById<Button>(R.id.btnDelete).visibility = View.GONE

        // Every label text comes from Center.getResource by key instead of from the layout.
        findViewById<TextView>(R.id.mPrefixYuan).text = Center.getResource(applicationContext, "cn_currency")

        findViewById<Toolbar>(R.id.toolbar).title = Center.getResource(applicationContext, "alipay_new")

        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext, "alipay_detail")
        findViewById<TextView>(R.id.mTaobao).text = Center.getResource(applicationContext, "taobao_id")
        findViewById<TextView>(R.id.mPasswordTaobao).text = Center.getResource(applicationContext, "taobao_password")
        findViewById<TextView>(R.id.mAlipay).text = Center.getResource(applicationContext, "alipay_id")
        findViewById<TextView>(R.id.mPasswordAlipay).text = Center.getResource(applicationContext, "alipay_password")
        findViewById<TextView>(R.id.mPasswordPayment).text = Center.getResource(applicationContext, "password_alipay")

        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(applicationContext, "detail_using_cash")
        findViewById<TextView>(R.id.mWantcash).text = Center.getResource(applicationContext, "want_to_transfer")
        findViewById<TextView>(R.id.mRate).text = Center.getResource(applicationContext, "this_order_rate")
        findViewById<TextView>(R.id.mUsecash).text = Center.getResource(applicationContext, "est_transfer")
        findViewById<TextView>(R.id.mCash).text = Center.getResource(applicationContext, "your_balance")
        findViewById<TextView>(R.id.mRemark).text = Center.getResource(applicationContext, "remark")
        findViewById<TextView>(R.id.mAttachment).text = Center.getResource(applicationContext, "attachment")

        findViewById<Button>(R.id.mSave).text = Center.getResource(applicationContext, "save_button")

        // Chains the calls so that cash is already set when loadRate divides by it. If the cash
        // call fails, or its response is unsuccessful or has no body, loadRate never runs and
        // maxYuan stays 0.0.
        loadCash {
            loadRate()
        }
    }

    /**
     * Asks for the balance of the logged-in user, sending "0" when there is no user id. It runs
     * the callback after any response that arrives with a body, even one flagged as an error, but
     * not after a network failure.
     */
    fun loadCash(callback: () -> Unit) {
        ApiInterface.Factory.getClient().getUserCash(Center.getUserIdLogin(this) ?: "0").enqueue(object : Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val results = response.body()
                if (results != null && response.isSuccessful) {
                    if (results.isError) {
                        Center.showMessage(this@AlipayCreateActivity, results.message)
                    } else {
                        // A non-numeric obj leaves cash at 0.0. Center.setCash still stores the
                        // raw string.
                        cash = results.obj.toDoubleOrNull() ?: 0.0
                        Center.setCash(results.obj)
                    }
                    // Runs on both the error and success branches, so on error it shows the
                    // previous cash value, which is 0.0 at first.
                    findViewById<TextView>(R.id.mCashValue).text =
                            Center.format(cash) + " " + Center.getResource(applicationContext, "thai_currency")
                    callback()
                }
            }
        })
    }

    /**
     * Fetches the settings, stores them through Center.setRate, then reads the transfer rate back
     * through Center.getRateTransfer. That rate is then used to show the exchange line and to
     * compute maxYuan.
     */
    fun loadRate() {
        ApiInterface.Factory.getClient().getRateAll().enqueue(object : Callback<SettingsBean> {
            override fun onFailure(call: Call<SettingsBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<SettingsBean>, response: Response<SettingsBean>) {
                val results = response.body()
                if (results != null && response.isSuccessful) {
                    if (results.isError) {
                        Center.showMessage(this@AlipayCreateActivity, results.message)
                    } else {
                        Center.setRate(results.obj)
                        rate = Center.getRateTransfer()
                        findViewById<TextView>(R.id.mRateValue).text =
                                Center.getResource(applicationContext, "cn_currency") +
                                        " 1 = " + Center.format(rate) + " " +
                                        Center.getResource(applicationContext, "thai_currency")
                        // Rounds cash / rate down to two decimals by scaling by 100, flooring and
                        // scaling back. Example: cash 1000 and rate 4.7 give 212.7659…, which
                        // becomes 21276.59…, then 21276, then 212.76. With a rate of 0 and
                        // positive cash the division yields Infinity, which the floor keeps.
                        maxYuan = (cash / rate)
                        maxYuan *= 100.0
                        maxYuan = Math.floor(maxYuan)
                        maxYuan /= 100
                        findViewById<TextView>(R.id.mUsecashValue).text =
                                Center.getResource(applicationContext, "cn_currency") + " " +
                                        Center.format(maxYuan)
                    }
                }
            }
        })
    }

    /**
     * Points the inherited picker fields at this layout's image and delete button. Taps are then
     * handed to the superclass's choosePhotoFromGallery and deleteImagePicker, which fill or clear
     * base64ForPicker for the save request.
     */
    fun setupPicker() {
        imageViewForPicker = findViewById(R.id.mImageAttachment)
        btnDeleteForPicker = findViewById(R.id.btnDelete)

        imageViewForPicker?.setOnClickListener {
            choosePhotoFromGallery()
        }
        btnDeleteForPicker?.setOnClickListener {
            deleteImagePicker()
        }
    }

    fun setupEvent() {
        setupPicker()

        // Save runs only if chkSave passes and the user accepts the confirm dialog.
        findViewById<Button>(R.id.mSave).setOnClickListener {
            if (chkSave()) {
                Center.confirm(this@AlipayCreateActivity,
                        Center.getResource(applicationContext, "approve_question_desc"),
                        {
                            // doAsync with uiThread posts the show call back onto the main thread.
                            doAsync {
                                uiThread {
                                    progressDialog?.show()
                                }
                            }

                            // While the button is disabled a second tap cannot send a duplicate
                            // order. Every failure path below turns it back on.
                            findViewById<Button>(R.id.mSave).isEnabled = false

                            val login = Center.getLogin(applicationContext)
                            if (login != null) {
                                var taobaoId: String? = findViewById<EditText>(R.id.mTaobaoValue).text.toString()
                                var taobaoPassword: String? = findViewById<EditText>(R.id.mPasswordTaobaoValue).text.toString()
                                var alipayId: String? = findViewById<EditText>(R.id.mAlipayValue).text.toString()
                                var alipayPassword: String? = findViewById<EditText>(R.id.mPasswordAlipayValue).text.toString()
                                var paymentPassword: String? = findViewById<EditText>(R.id.mPasswordPaymentValue).text.toString()

                                // All five credential fields are passed through
                                // CipherConversion.encrypt before they leave the device. The
                                // amount and remark are sent as typed.
                                taobaoId = CipherConversion.encrypt(taobaoId)
                                taobaoPassword = CipherConversion.encrypt(taobaoPassword)
                                alipayId = CipherConversion.encrypt(alipayId)
                                alipayPassword = CipherConversion.encrypt(alipayPassword)
                                paymentPassword = CipherConversion.encrypt(paymentPassword)

                                // The argument order must match the SendAlipay constructor. The
                                // amount is sent as raw text, already checked against maxYuan by
                                // chkSave. base64ForPicker is whatever image the picker last left.
                                val alipay = SendAlipay(
                                        login.username,
                                        login.password,
                                        findViewById<EditText>(R.id.mWantcashValue).text.toString(),
                                        findViewById<EditText>(R.id.mRemarkValue).text.toString(),
                                        taobaoId,
                                        taobaoPassword,
                                        alipayId,
                                        alipayPassword,
                                        paymentPassword,
                                        base64ForPicker
                                )
                                ApiInterface.Factory.getClient().saveAlipay(data = alipay).enqueue(object : Callback<ResponseBean> {
                                    // On a network failure the button is re-enabled and the dialog
                                    // dismissed, with no message to the user.
                                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                        findViewById<Button>(R.id.mSave).isEnabled = true

                                        doAsync {
                                            uiThread {
                                                progressDialog?.dismiss()
                                            }
                                        }
                                    }

                                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                        val results = response.body()

                                        // The dialog is dismissed before the body is checked, so
                                        // it closes on every response.
                                        doAsync {
                                            uiThread {
                                                progressDialog?.dismiss()
                                            }
                                        }

                                        if (results != null && response.isSuccessful) {
                                            if (results.isError) {
                                                findViewById<Button>(R.id.mSave).isEnabled = true
                                                Center.showMessage(this@AlipayCreateActivity, results.message)
                                            } else {
                                                // On success the button stays disabled. The result
                                                // is set and the activity finishes only once the
                                                // user dismisses the message.
                                                Center.showMessage(this@AlipayCreateActivity, results.message) {
                                                    sendDataBackToPreviousActivity()
                                                    finish()
                                                }
                                            }
                                        } else {
                                            findViewById<Button>(R.id.mSave).isEnabled = true
                                            Center.showMessage(this@AlipayCreateActivity, "Error call service")
                                        }
                                    }
                                })
                            }
                        }
                )
            }
        }
    }

    /**
     * Fails only when the typed amount is above maxYuan. Empty or non-numeric text counts as 0.0
     * and passes, and an amount equal to maxYuan passes too. For example, with maxYuan 212.76,
     * typing 212.77 is rejected with the "no_remain_cash" text.
     */
    fun chkSave(): Boolean {
        var pass = true
        var message = ""

        val en = findViewById<EditText>(R.id.mWantcashValue)
        if ((en.text.toString().toDoubleOrNull() ?: 0.0) > maxYuan) {
            pass = false
            message = Center.getResource(applicationContext, "no_remain_cash")
        }

        if (message != "") {
            Center.showMessage(this, message)
        }

        return pass
    }

    /**
     * Hands back the same intent that started this activity, marked RESULT_OK, so the caller can
     * tell an order was created.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(RESULT_OK, intent)
    }
}
