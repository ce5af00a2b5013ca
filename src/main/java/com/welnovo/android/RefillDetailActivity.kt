/*
 * Shows one refill request in detail and lets the user cancel it while its status is "1". onCreate
 * takes the Refill from the intent, or builds a stub holding only an id and sets wantLoad so that
 * load fetches the full record first. Either way setupViews runs from load's callback, fills
 * labels and values, and starts loadCash for the balance. setupEvent wires the status, cancel and
 * attachment clicks. Every handler reads the shared item field, so whatever it holds at click time
 * decides what is shown or sent.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Refill
import com.welnovo.android.models.RefillDetailBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.apisend.SendRefillCancel
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefillDetailActivity : AppCompatActivityCustom() {
    /**
     * Stays null when the intent carries neither "item" nor "refill_id"; every read below falls
     * back through safe calls.
     */
    var item: Refill? = null
    var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill_detail)
        progressDialog = SpotsDialog.Builder()
                .setContext(this)
                .setTheme(R.style.DialogCustom)
                .build()

        // This read is unconditional, so when no "item" extra exists it leaves item null before
        // the branches below run.
        item = intent.getParcelableExtra("item")
        if (intent.hasExtra("item")) {
            item = intent.getParcelableExtra("item")
        } else if (intent.hasExtra("refill_id")) {
            item = Refill()
            // Only the id is filled here; the other fields keep the Refill defaults unless load
            // replaces the object.
            item!!.id = intent.getStringExtra("refill_id")
            // The property is already initialised to false during construction, before onCreate
            // runs, so setting it here is not overwritten.
            wantLoad = true
        }
        // With no fetch needed, setupViews runs at once; otherwise it runs when the request
        // finishes.
        load {
            setupViews()
        }
        // Handlers are attached immediately, so a click before load completes sees the stub item.
        setupEvent()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private var wantLoad = false
    /**
     * Runs the callback exactly once per call: directly, on network failure, or after any
     * response, so setupViews is never skipped.
     */
    fun load(callback: () -> Unit) {
        if (!wantLoad) {
            callback()
            return
        }
        doAsync {
            // "0" is sent when item or its id is null.
            val id = item?.id ?: "0"
            ApiInterface.Factory.getClient().getRefill(id = id)
                    .enqueue(object : Callback<RefillDetailBean> {
                        override fun onFailure(call: Call<RefillDetailBean>?, t: Throwable) {
                            callback()
                            Log.e("feed_network_error", t.message.toString())
                        }

                        override fun onResponse(call: Call<RefillDetailBean>?, response: Response<RefillDetailBean>) {
                            val body = response.body()
                            // The stub is replaced only by a successful, non-error body with a
                            // non-null obj. A null body, HTTP error or error flag keeps the stub,
                            // and the screen is built from it.
                            if (body != null && body.obj != null && response.isSuccessful) {
                                if (body.isError) {
                                    Center.showMessage(this@RefillDetailActivity, body.message)
                                } else {
                                    this@RefillDetailActivity.item = body.obj
                                }
                            }
                            callback()
                        }
                    })
        }
    }

    private fun setupEvent() {
        findViewById<TextView>(R.id.mStatusValue).setOnClickListener { v ->
            v.isEnabled = false
            // A null remark shows an empty message.
            Center.showMessage(this, item?.cancel_remark ?: "")
            v.isEnabled = true
        }

        findViewById<Button>(R.id.mBottomAction).setOnClickListener { v ->
            v.isEnabled = false
            // The second block runs when the user does not confirm and only re-enables the button.
            Center.confirm(this, {
                doAsync {
                    uiThread {
                        progressDialog?.show()
                    }
                }
                // Fallbacks mean the request is still sent, with user "0" or an empty refill id.
                val userId = Center.getUserIdLogin(this) ?: "0"
                val id = item?.id ?: ""
                val data = SendRefillCancel(id, userId)
                ApiInterface.Factory.getClient().cancelRefill(data = data)
                        .enqueue(object : Callback<ResponseBean> {
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                // Posting the dismiss through uiThread keeps dialog work on the UI
                                // thread.
                                doAsync {
                                    uiThread {
                                        progressDialog?.dismiss()
                                    }
                                }
                                // Re-enabling lets the user retry after a network failure.
                                v.isEnabled = true
                                Center.showMessage(this@RefillDetailActivity, "Error call service")
                            }

                            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                val body = response.body()
                                doAsync {
                                    uiThread {
                                        progressDialog?.dismiss()
                                    }
                                }

                                // The button is enabled again on every outcome. On success, the
                                // message's block returns RESULT_OK and closes the screen.
                                if (body != null && response.isSuccessful) {

                                    if (body.isError) {
                                        v.isEnabled = true
                                        Center.showMessage(this@RefillDetailActivity, body.message)
                                    } else {
                                        v.isEnabled = true
                                        Center.showMessage(this@RefillDetailActivity, body.message) {
                                            // setResult must come before finish so the caller
                                            // receives RESULT_OK along with this screen's own
                                            // launching intent.
                                            sendDataBackToPreviousActivity()
                                            this@RefillDetailActivity.finish()
                                        }
                                    }
                                } else {
                                    v.isEnabled = true
                                    Center.showMessage(this@RefillDetailActivity, "Error call service")
                                }
                            }
                        })
            }, {
                v.isEnabled = true
            })
        }

        findViewById<ImageView>(R.id.mImageAttachment).setOnClickListener { v ->
            v.isEnabled = false
            // pathattachment may be null; it is passed through unchanged.
            ViewerImage(item?.pathattachment, v)
            v.isEnabled = true

        }
    }

    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The refill number becomes the title, or an empty title when item or no is null.
        toolbar.title = item?.no ?: ""
        findViewById<TextView>(R.id.mCash).text = Center.getResource(applicationContext, "your_balance")
        findViewById<TextView>(R.id.mNo).text = Center.getResource(applicationContext, "no_for_grid")
        findViewById<TextView>(R.id.mStatus).text = Center.getResource(applicationContext, "status")
        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext, "bank_haveto_transfer")
        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(applicationContext, "detail")
        findViewById<TextView>(R.id.mAmount).text = Center.getResource(applicationContext, "add_balance")
        findViewById<TextView>(R.id.mDate).text = Center.getResource(applicationContext, "working_date")
        findViewById<TextView>(R.id.mTime).text = Center.getResource(applicationContext, "working_time")
        findViewById<TextView>(R.id.mAttachment).text = Center.getResource(applicationContext, "attachment")
        findViewById<TextView>(R.id.mRemark).text = Center.getResource(applicationContext, "remark")

        // Only status "1" gets the cancel text; the same check below hides the footer for every
        // other status.
        if (item?.status == "1") {
            findViewById<Button>(R.id.mBottomAction).text = Center.getResource(applicationContext, "cancel_this")
        }

        val attachment = item?.attachment ?: ""
        // Presence is tested on attachment, but the image is loaded from pathattachment.
        if (attachment != "") {
            Glide.with(applicationContext)
                    .load(item?.pathattachment ?: "")
                    .into(findViewById(R.id.mImageAttachment))

        }

        findViewById<TextView>(R.id.mNoValue).text = item?.no
        findViewById<TextView>(R.id.mStatusValue).text = item?.status_txt ?: ""
        // The background resource is chosen by Center.getStatus from the raw status, "" when
        // missing.
        findViewById<TextView>(R.id.mStatusValue).setBackgroundResource(Center.getStatus(item?.status ?: ""))

        findViewById<ImageView>(R.id.mImageBank).setImageResource(Center.getImageBank(item?.bank_name))

        // Non-Alipay rows prefix localized labels. For example, bank_acc null and bank_no "123"
        // give "- 123", while bank_acc "A" and bank_no null give "A " with a trailing space.
        if (item?.bank_name != "alipay") {
            findViewById<TextView>(R.id.mBankName).text = Center.getResource(applicationContext, "acc_bank") + (item?.bank_name ?: "-")
            findViewById<TextView>(R.id.mBankBrank).text = Center.getResource(applicationContext, "acc_branch") + (item?.bank_branch ?: "-")
            findViewById<TextView>(R.id.mBankAcc).text = "${item?.bank_acc ?: "-"} ${item?.bank_no ?: ""}"
        } else {
            // Alipay rows use a fixed name and raw values without prefixes or "-" fallbacks.
            findViewById<TextView>(R.id.mBankName).text = "Alipay"
            findViewById<TextView>(R.id.mBankBrank).text = item?.bank_branch
            findViewById<TextView>(R.id.mBankAcc).text = item?.bank_acc
        }

        // For example, amount "500" gives "500 " followed by the currency label.
        findViewById<TextView>(R.id.mAmountValue).text = "${item?.amount} ${Center.getResource(applicationContext, "thai_currency")}"

        findViewById<TextView>(R.id.mDateValue).text = item?.date_txt ?: ""
        findViewById<TextView>(R.id.mTimeValue).text = item?.date_time ?: ""
        findViewById<TextView>(R.id.mRemarkValue).text = item?.remark

        if (item?.status != "1") {
            findViewById<LinearLayout>(R.id.mFooter).visibility = View.GONE
        }

        // The callback is empty because loadCash writes the balance label itself.
        loadCash {

        }
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    /**
     * Starts at 0.00 and changes only on a successful, non-error balance response.
     */
    private var cash = 0.00
    fun loadCash(callback: () -> Unit) {
        ApiInterface.Factory.getClient().getUserCash(Center.getUserIdLogin(this) ?: "0")
                .enqueue(object : Callback<ResponseStringBean> {
                    override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                        Log.e("feed_network", t.message.toString())
                    }

                    override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                        val body = response.body()
                        if (body != null && response.isSuccessful) {
                            if (body.isError) {
                                Center.showMessage(this@RefillDetailActivity, body.message)
                            } else {
                                // An unparsable value such as "abc" becomes 0.00, while "1500.50"
                                // becomes 1500.5. Center.setCash still receives the raw string.
                                cash = body.obj.toDoubleOrNull() ?: 0.00
                                Center.setCash(body.obj)
                            }
                            // Written for any non-null successful body, so an error response shows
                            // the previous value, 0.00 at first. A network failure or null body
                            // leaves the label untouched and never calls the callback.
                            findViewById<TextView>(R.id.mCashValue).text = "${Center.format(this@RefillDetailActivity.cash)} ${Center.getResource(applicationContext, "thai_currency")}"
                            callback()
                        }
                    }
                })
    }

    fun sendDataBackToPreviousActivity(){
        // Sends back the same intent that started this screen as the result data.
        setResult(Activity.RESULT_OK, intent)
    }
}
