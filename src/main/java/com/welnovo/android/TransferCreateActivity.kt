/*
 * Screen for creating a money transfer: the user enters an account detail, a yuan amount, a remark
 * and an optional image, and the screen sends them to the server. On creation it fills labels with
 * localized strings, then fetches the user's cash balance and, after a non-empty successful reply,
 * the transfer rate, so maxYuan is derived from a balance that has already been loaded. Save
 * checks the amount against maxYuan, asks for confirmation, disables the button, builds a
 * SendTransfer from the stored login, the form fields and the picker's base64 image, and on
 * success returns RESULT_OK and finishes. The cash, rate, maxYuan and progressDialog fields are
 * shared across these callbacks.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.welnovo.android.apisend.SendTransfer
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Alipay
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import androidx.appcompat.widget.Toolbar

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferCreateActivity : AppCompatActivityCustomWithPicker() {
    private var item: Alipay? = null
    /**
     * Thai currency per one yuan, as shown on screen in the form "cn_currency 1 = rate
     * thai_currency"; it stays 0.0 until loadRate gets a non-error reply.
     */
    private var rate = 0.0
    /**
     * User balance parsed from getUserCash. It stays 0.0 when the reply is an error or when the
     * text does not parse as a number.
     */
    private var cash = 0.0
    /**
     * Largest yuan amount the balance covers. It is 0.0 until loadRate succeeds, so chkSave
     * rejects any positive amount entered before then.
     */
    private var maxYuan = 0.0
    /**
     * Built once in onCreate, then shown when a confirmed save starts and dismissed when that
     * request ends.
     */
    var progressDialog :AlertDialog? = null

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_create)

        progressDialog = SpotsDialog.Builder()
            .setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()

        // setupViews also starts the balance and rate requests, so those requests begin before the
        // click handlers exist.
        setupViews()
        setupEvent()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The non-null assertion relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view -> this.finish() }
    }

    private fun setupViews() {

        // This is the same button that setupPicker wires to deleteImagePicker; it starts hidden.
        val btnDelete = findViewById<Button>(R.id.btnDelete)
        btnDelete.visibility = View.GONE

        var mPrefixYuan = findViewById<TextView>(R.id.mPrefixYuan)
        mPrefixYuan.text = Center.getResource(applicationContext, "cn_currency")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "transfer_new")

        var mHeader1 = findViewById<TextView>(R.id.mHeader1)
        mHeader1.text = Center.getResource(applicationContext, "detail_bank")

        var mAccount = findViewById<TextView>(R.id.mAccount)
        mAccount.text = Center.getResource(applicationContext, "detail")

        var mHeader2 = findViewById<TextView>(R.id.mHeader2)
        mHeader2.text = Center.getResource(applicationContext, "detail_using_cash")

        var mWantcash = findViewById<TextView>(R.id.mWantcash)
        mWantcash.text = Center.getResource(applicationContext, "want_to_transfer")

        var mRate = findViewById<TextView>(R.id.mRate)
        mRate.text = Center.getResource(applicationContext, "this_order_rate")

        var mUsecash = findViewById<TextView>(R.id.mUsecash)
        mUsecash.text = Center.getResource(applicationContext, "est_transfer")

        var mCash = findViewById<TextView>(R.id.mCash)
        mCash.text = Center.getResource(applicationContext, "your_balance")

        var mRemark = findViewById<TextView>(R.id.mRemark)
        mRemark.text = Center.getResource(applicationContext, "remark")

        var mAttachment = findViewById<TextView>(R.id.mAttachment)
        mAttachment.text = Center.getResource(applicationContext, "attachment")

        var mSave = findViewById<Button>(R.id.mSave)
        mSave.text = Center.getResource(applicationContext, "save_button")

        // The calls are chained because loadRate divides cash by rate; run in parallel, maxYuan
        // could be computed from a cash value still at 0.0.
        this.loadCash {
            this.loadRate()
        }
    }

    /**
     * Fetches the balance for the logged-in user id, or "0" when there is none. The callback runs
     * only for a non-empty successful reply, including an isError one. A network failure is only
     * logged, so the rate is never loaded after it.
     */
    fun loadCash(callback: () -> Unit){
        val service: ApiInterface = ApiInterface.getClient()
        val call: Call<ResponseStringBean> = service.getUserCash(Center.getUserIdLogin(this) ?: "0")
        call.enqueue(object : Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(
                call: Call<ResponseStringBean>,
                response: Response<ResponseStringBean>
            ) {
                var result = response.body()
                if ((result != null) && (response.isSuccessful)) {
                    if (result.isError) {
                        Center.showMessage(this@TransferCreateActivity, result.message)
                    } else {
                        // For example, an obj of "1500.50" gives 1500.5, and "abc" gives 0.0.
                        this@TransferCreateActivity.cash = result.obj.toDoubleOrNull() ?: 0.0;
                    }
                    // The label is written even after an isError reply, and then shows whatever
                    // cash already holds.
                    var mCashValue = findViewById<TextView>(R.id.mCashValue)
                    mCashValue.text = Center.format(
                        this@TransferCreateActivity.cash
                    ) + " " + Center.getResource(applicationContext, "thai_currency")

                    callback()
                }
            }


        })
    }

    /**
     * Loads all rate settings, stores them in Center, reads back the transfer rate, and from it
     * derives the displayed rate and maxYuan.
     */
    fun loadRate(){
        val service: ApiInterface = ApiInterface.getClient()
        val call: Call<SettingsBean> = service.getRateAll()
        call.enqueue(object : Callback<SettingsBean> {
            override fun onFailure(call: Call<SettingsBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(
                call: Call<SettingsBean>,
                response: Response<SettingsBean>
            ) {
                var settingsBean = response.body()
                if ((settingsBean != null) && (response.isSuccessful)) {
                    if (settingsBean.isError) {
                        Center.showMessage(this@TransferCreateActivity, settingsBean.message)
                    } else {
                        // getRateTransfer reads from the settings stored by setRate, so the two
                        // calls must stay in this order.
                        Center.setRate(settingsBean.obj)
                        this@TransferCreateActivity.rate = Center.getRateTransfer()

                        var mRateValue = findViewById<TextView>(R.id.mRateValue)
                        mRateValue.text =  Center.getResource(applicationContext, "cn_currency") + " 1 = " + Center.format(
                            this@TransferCreateActivity.rate
                        ) + " " + Center.getResource(applicationContext, "thai_currency")
                        // Round the affordable yuan amount down to two decimals
                        maxYuan = this@TransferCreateActivity.cash / this@TransferCreateActivity.rate
                        // Worked example: cash 1000 and rate 4.7 give 212.7659...; times 100 is
                        // 21276.59, the floor is 21276, and divided by 100 it is 212.76. Flooring
                        // instead of rounding keeps the amount within the balance.
                        maxYuan *=100
                        maxYuan = Math.floor(maxYuan)
                        maxYuan /= 100

                        var mUsecashValue = findViewById<TextView>(R.id.mUsecashValue)
                        mUsecashValue.text = Center.getResource(applicationContext, "cn_currency") + " " + Center.format(maxYuan)
                    }
                }
            }
        })
    }

    /**
     * Wires the picker, the save flow and the hint icon. It is called once from onCreate, after
     * setupViews.
     */
    fun setupEvent(){
        setupPicker()

        findViewById<Button>(R.id.mSave).setOnClickListener(){
            // Validation runs before the confirmation dialog, so an amount above the limit never
            // reaches the confirm step.
            if(chkSave()) {
                Center.confirm(
                    this,
                    Center.getResource(applicationContext, "approve_question_desc")
                ) {

                    // doAsync followed by uiThread posts the dialog display onto the main thread.
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }

                    // The button is disabled before the request so repeated taps cannot send the
                    // transfer twice. It is re-enabled on network failure, a failed or empty reply or
                    // an isError reply. On success it stays disabled because the activity finishes.
                    findViewById<Button>(R.id.mSave).isEnabled = false

                    val login = Center.getLogin(applicationContext)
                    if (login != null) {
                        val username = login.username
                        val password = login.password
                        // The amount is sent as the raw text typed by the user, not as the value
                        // parsed by chkSave.
                        val amount = findViewById<EditText>(R.id.mWantcashValue).text.toString()
                        val remark = findViewById<EditText>(R.id.mRemarkValue).text.toString()
                        val account = findViewById<EditText>(R.id.mAccountValue).text.toString()

                        // base64ForPicker is the attachment held by the picker base class. The
                        // argument order is username, password, amount, account, remark, image.
                        val sendTransfer = SendTransfer(username,password, amount, account, remark, base64ForPicker)

                        val service: ApiInterface = ApiInterface.getClient()
                        val call = service.saveTransfer(data = sendTransfer)

                        call.enqueue(object: Callback<ResponseBean> {
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                findViewById<Button>(R.id.mSave).isEnabled = true

                                doAsync {
                                    uiThread {
                                        progressDialog?.dismiss()
                                    }
                                }
                            }
                            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                var responseBean : ResponseBean? = response.body()

                                // The progress dialog is dismissed first, whatever the outcome,
                                // before the reply is inspected.
                                doAsync {
                                    uiThread {
                                        progressDialog?.dismiss()
                                    }
                                }

                                if ((responseBean != null) && (response.isSuccessful)) {
                                    if (responseBean!!.isError) {
                                        findViewById<Button>(R.id.mSave).isEnabled = true
                                        Center.showMessage(this@TransferCreateActivity, responseBean.message)
                                    }else{
                                        // The result is set and the screen closes only from the
                                        // message callback, that is, after the user acknowledges
                                        // the success message.
                                        Center.showMessage(this@TransferCreateActivity, responseBean.message){
                                            sendDataBackToPreviousActivity()
                                            this@TransferCreateActivity.finish()
                                        }
                                    }
                                } else {
                                    findViewById<Button>(R.id.mSave).isEnabled = true
                                    Center.showMessage(this@TransferCreateActivity, "Error call service")
                                }
                            }
                        })
                    }
                }
            }
        }

        // The icon is disabled while Center.showHowto is called with the Thai how-to text, then
        // enabled again.
        findViewById<ImageView>(R.id.mHint).setOnClickListener(View.OnClickListener { view: View ->
            view.setEnabled(false)
            val text = "\n" +
                    "1 กรอก ข้อมูลเลขบัญชีธนาคารจีนที่ต้องการโอนเงิน (ขอเป็นภาษาจีน) หรือจะแนบเป็นไฟล์รูปภาพได้คะ\n" +
                    "   \n" +
                    "2 ใส่ยอดเงินหยวนที่ต้องการโอน\n" +
                    "\n" +
                    "3 กด บันทึกรายการ\n" +
                    "\n" +
                    "4. จากนั้นรอ 1-2 ชม. เมื่อทางเราโอนเงินให้แล้วจะมี หลักฐานโอนเงินของธนาคารจีนแนบรูปไปให้ในระบบคะ\n" +
                    "\n" +
                    "            "
            Center.showHowto(this, text)
            view.setEnabled(true)
        })
    }


    /**
     * Hands the attachment image view and the delete button to the picker base class. Tapping the
     * image opens the gallery, and the delete button clears the chosen image.
     */
    fun setupPicker(){

        imageViewForPicker = findViewById<ImageView>(R.id.mImageAttachment)
        btnDeleteForPicker = findViewById<Button>(R.id.btnDelete)

        imageViewForPicker?.setOnClickListener(View.OnClickListener { view: View -> choosePhotoFromGallery() })
        btnDeleteForPicker?.setOnClickListener(View.OnClickListener { view: View -> deleteImagePicker() })

    }

    /**
     * The only check is the upper bound against maxYuan. Empty or non-numeric input parses to 0.0
     * and passes. With maxYuan at 212.76, an input of 212.77 is rejected with the no_remain_cash
     * message, and 212.76 is accepted.
     */
    fun chkSave(): Boolean {
        var chk = true
        var message = ""
        val wantcashValue = findViewById<EditText>(R.id.mWantcashValue).text.toString()
        val wantcash = wantcashValue.toDoubleOrNull() ?: 0.0

        if(wantcash > maxYuan) {
            chk = false
            message = Center.getResource(applicationContext, "no_remain_cash")
        }

        if (message != "") {
            Center.showMessage(this, message)
        }

        return chk
    }

    /**
     * Returns the activity's own launching intent as result data with RESULT_OK; no extras are
     * added here.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }
}
