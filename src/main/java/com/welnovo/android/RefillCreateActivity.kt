/*
 * Runs a screen where a logged-in user files a balance refill with an amount, date, time, remark,
 * chosen bank and an attached image. onCreate fills the labels through setupViews, which asks the
 * server for the bank list. Only when that reply succeeds without an error flag does it call
 * setupEvent, which wires the submit button, the date and time pickers and the bank checkboxes.
 * The checkbox listeners keep selectBank in step with the one checked box, and chkSave and the
 * submit both read it. Submitting validates, confirms, posts the form through saveRefill, then
 * reloads the balance with loadCash before returning RESULT_OK and closing.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendRefillSave
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Bank
import com.welnovo.android.models.BankBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import java.text.SimpleDateFormat

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefillCreateActivity : AppCompatActivityCustomWithPicker() {

    /**
     * Spinner shown around the bank-list and save requests; every show and dismiss is posted to
     * the UI thread through doAsync and uiThread.
     */
    internal var progressDialog: AlertDialog? = null

    /**
     * Last balance read by loadCash; it stays 0.0 until a reply parses, and it keeps its old value
     * when the server flags an error.
     */
    private var cash = 0.0
    /**
     * The bank_type tag of the one checked bank box, or null when none is checked; chkSave rejects
     * null and the submit sends it.
     */
    var selectBank: String? = null
    /**
     * Copy of the bank list from the latest successful reply; it is cleared before each refill, so
     * a repeat call does not duplicate entries.
     */
    var banks= ArrayList<Bank>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill_create)

        // The dialog must exist before setupViews runs, because setupBank asks to show it straight
        // away.
        progressDialog = SpotsDialog.Builder().setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()

        // setupEvent is handed on as a callback and runs only once the bank list has loaded, so
        // the checkbox tags are already set when the listeners read them.
        setupViews {
            setupEvent()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Navigation up just finishes without calling setResult, so the caller gets the default
        // cancelled result.
        with(toolbar) {
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            setNavigationOnClickListener { finish() }
        }
    }

    /**
     * Hands the base class the image view and delete button it works with; the delete button
     * starts hidden, and tapping the image calls choosePhotoFromGallery.
     */
    fun setupPicker() {
        imageViewForPicker = findViewById(R.id.mImageAttachment)
        btnDeleteForPicker = findViewById(R.id.btnDelete)
        findViewById<Button>(R.id.btnDelete).visibility = View.GONE

        imageViewForPicker?.setOnClickListener {  choosePhotoFromGallery() }
        btnDeleteForPicker?.setOnClickListener { deleteImagePicker() }
    }

    private fun setupEvent() {

        findViewById<Button>(R.id.mBottomAction).setOnClickListener {
            // chkSave shows its own message listing every problem, so a failed check just ends the
            // click here.
            if(chkSave() == false) {
                return@setOnClickListener
            }
            // Disabling the button blocks a second submit while one is pending. It is re-enabled
            // when the confirm dialog takes its second lambda, on an error reply, on a
            // non-successful or empty reply, on a failed request, and after a successful save.
            it.isEnabled = false

            // Center.confirm takes the whole submit as its first lambda and the button re-enable
            // as its second.
            Center.confirm(this, {
                doAsync {
                    uiThread {
                        progressDialog?.show()
                    }
                }
                // With no logged-in id, the request is sent with user id "0".
                val userid = Center.getUserIdLogin(this) ?: "0"

                var strDate = findViewById<EditText>(R.id.mDateValue).text.toString()
                strDate += " " + findViewById<EditText>(R.id.mTimeValue).text

                // The date field holds dd/MM/yyyy and the time field HH:mm. Joined with a space,
                // they are parsed and rewritten as yyyy-MM-dd HH:mm, so day 05 of month 03 comes
                // out as the year, then 03, then 05, followed by the same time.
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                val strDateNew = SimpleDateFormat("yyyy-MM-dd HH:mm").format(sdf.parse(strDate))

                // Amount and remark are sent as raw text. A missing bank becomes an empty string,
                // though chkSave already blocks that case. base64ForPicker is the encoded image
                // held by the base class.
                val refillData = SendRefillSave(
                    userid,findViewById<EditText>(R.id.mAmountValue)?.text.toString(),
                    strDateNew,
                    findViewById<EditText>(R.id.mRemarkValue)?.text.toString(),
                    selectBank ?: "",
                    base64ForPicker)

                // Retrofit delivers these callbacks on the main thread on Android, so they touch
                // views directly; `it` here is still the submit button captured from the click.
                ApiInterface.getClient()?.saveRefill(data = refillData)?.enqueue(object: Callback<ResponseBean> {
                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                        doAsync {
                            uiThread {
                                progressDialog?.dismiss()
                            }
                        }
                        it.isEnabled = true
                        Center.showMessage(this@RefillCreateActivity, "Error call service")
                    }

                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                        val resource = response.body()
                        doAsync {
                            uiThread {
                                progressDialog?.dismiss()
                            }
                        }
                        // Only a successful HTTP status with a parsed body is read; anything else
                        // gets the generic service error.
                        if (resource != null && response.isSuccessful()) {
                            if (resource.isError) {
                                it.isEnabled = true
                                Center.showMessage(this@RefillCreateActivity, resource.message)
                            } else {
                                it.isEnabled = true

                                // The success message and finish wait on loadCash's callback,
                                // which runs only when the balance reply is successful with a
                                // body, so the balance label is redrawn before the screen closes.
                                loadCash {
                                    Center.showMessage(this@RefillCreateActivity, resource.message) {
                                        // The result is set before finish so that the caller
                                        // receives RESULT_OK.
                                        sendDataBackToPreviousActivity()
                                        finish()
                                    }
                                }
                            }
                        } else {
                            it.isEnabled = true
                            Center.showMessage(this@RefillCreateActivity, "Error call service")
                        }
                    }
                })
            }) {
                it.isEnabled = true
            }
        }

        // The date and time fields get their pickers here, so they respond only after the bank
        // list has loaded.
        Center.getDate(findViewById(R.id.mDateValue), this, this)
        Center.getTime(findViewById(R.id.mTimeValue), this, this)

        // Tapping a whole bank row flips its checkbox, which fires that box's change listener
        // below; the fourth row drives mCheckAlipay.
        findViewById<LinearLayout>(R.id.mGroupBank1).setOnClickListener { findViewById<CheckBox>(R.id.mCheckBank1).isChecked = !findViewById<CheckBox>(R.id.mCheckBank1).isChecked }
        findViewById<LinearLayout>(R.id.mGroupBank2).setOnClickListener { findViewById<CheckBox>(R.id.mCheckBank2).isChecked = !findViewById<CheckBox>(R.id.mCheckBank2).isChecked }
        findViewById<LinearLayout>(R.id.mGroupBank3).setOnClickListener { findViewById<CheckBox>(R.id.mCheckBank3).isChecked = !findViewById<CheckBox>(R.id.mCheckBank3).isChecked }
        findViewById<LinearLayout>(R.id.mGroupBank4).setOnClickListener { findViewById<CheckBox>(R.id.mCheckAlipay).isChecked = !findViewById<CheckBox>(R.id.mCheckAlipay).isChecked }

        // Each listener clears selectBank first and then, if its box is checked, unchecks the
        // other three before storing its own tag. The order matters: unchecking another box fires
        // that box's listener, which sets selectBank to null, so storing the tag last keeps the
        // final value. Unchecking the current box leaves selectBank null.
        findViewById<CheckBox>(R.id.mCheckBank1).setOnCheckedChangeListener { buttonView, isChecked ->
            selectBank = null
            if (isChecked) {
                findViewById<CheckBox>(R.id.mCheckBank2).isChecked = false
                findViewById<CheckBox>(R.id.mCheckBank3).isChecked = false
                findViewById<CheckBox>(R.id.mCheckAlipay).isChecked = false
                // The tag is the bank_type that setupBank put on this box.
                selectBank = buttonView.getTag().toString()

            } }
        findViewById<CheckBox>(R.id.mCheckBank2).setOnCheckedChangeListener { buttonView, isChecked ->
            selectBank = null
            if (isChecked) {
                findViewById<CheckBox>(R.id.mCheckBank1).isChecked = false
                findViewById<CheckBox>(R.id.mCheckBank3).isChecked = false
                findViewById<CheckBox>(R.id.mCheckAlipay).isChecked = false
                selectBank = buttonView.getTag().toString()
            } }
        findViewById<CheckBox>(R.id.mCheckBank3).setOnCheckedChangeListener { buttonView, isChecked ->
            selectBank = null
            if (isChecked) {
                findViewById<CheckBox>(R.id.mCheckBank1).isChecked = false
                findViewById<CheckBox>(R.id.mCheckBank2).isChecked = false
                findViewById<CheckBox>(R.id.mCheckAlipay).isChecked = false
                selectBank = buttonView.getTag().toString()
            } }
        findViewById<CheckBox>(R.id.mCheckAlipay).setOnCheckedChangeListener { buttonView, isChecked ->
            selectBank = null
            if (isChecked) {
                findViewById<CheckBox>(R.id.mCheckBank1).isChecked = false
                findViewById<CheckBox>(R.id.mCheckBank2).isChecked = false
                findViewById<CheckBox>(R.id.mCheckBank3).isChecked = false
                selectBank = buttonView.getTag().toString()
            } }
    }

    /**
     * Checks every rule and gathers all failures so that one dialog lists them. For example, an
     * empty amount with no bank chosen gives two lines joined by a newline, and the method returns
     * false.
     */
    fun chkSave() : Boolean {

        var chk = true
        var arrError: ArrayList<String> = ArrayList()

        var title = ""

        title = findViewById<TextView>(R.id.mAmount).text.toString()

        // Only emptiness is checked; the mAmount label text is quoted ahead of a fixed Thai
        // suffix.
        if (findViewById<EditText>(R.id.mAmountValue).text.toString() == "") {
            chk = false
            arrError.add("\"" + title + "\" กรุณากรอก")
        }
        // isHaveImagePicker comes from the base class and tells whether an image is attached.
        if (!isHaveImagePicker) {
            chk = false
            title = Center.getResource(applicationContext, "please_attach_file")
            arrError.add(title)
        }


        if (selectBank == null) {
            chk = false
            title = Center.getResource(applicationContext, "please_select_bank")
            arrError.add(title)
        }

        title = findViewById<TextView>(R.id.mDate).text.toString()

        if (findViewById<EditText>(R.id.mDateValue).text.toString() == "") {
            chk = false
            arrError.add("\"" + title + "\" กรุณากรอก")
        }

        title = findViewById<TextView>(R.id.mTime).text.toString()

        if (findViewById<EditText>(R.id.mTimeValue).text.toString() == "") {
            chk = false
            arrError.add("\"" + title + "\" กรุณากรอก")
        }

        val strError = arrError.joinToString("\n")

        if(arrError.size > 0) {
            Center.showMessage(this, strError)
        }

        return chk
    }

    /**
     * setupPicker runs first, so the picker views are bound before the rest of the screen; each
     * label comes from a Center.getResource key.
     */
    private fun setupViews(callback: () -> Unit) {

        setupPicker()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "refill_new")

        findViewById<TextView>(R.id.mCash).text = Center.getResource(applicationContext, "your_balance")
        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext, "bank_haveto_transfer")
        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(applicationContext, "detail")
        findViewById<TextView>(R.id.mBaht).text = Center.getResource(applicationContext, "thai_currency")
        findViewById<TextView>(R.id.mAmount).text = Center.getResource(applicationContext, "add_balance")
        findViewById<TextView>(R.id.mDate).text = Center.getResource(applicationContext, "working_date")
        findViewById<TextView>(R.id.mTime).text = Center.getResource(applicationContext, "working_time")
        findViewById<TextView>(R.id.mAttachment).text = Center.getResource(applicationContext, "attachment")
        findViewById<TextView>(R.id.mRemark).text = Center.getResource(applicationContext, "remark")
        findViewById<Button>(R.id.mBottomAction).text = Center.getResource(applicationContext, "save_button")

        // The callback is passed through to setupBank, which calls it after the bank groups are
        // built.
        setupBank(callback)


        // The balance is fetched alongside the bank list with no follow-up work; its label fills
        // in when the reply arrives.
        loadCash {

        }

    }


    private fun setupBank(callback: () -> Unit) {


        // This is dismissed in onResponse below, whatever the reply contains, and in onFailure.
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }

        // enqueue is itself asynchronous, and its callbacks return on the main thread, so the view
        // changes below run there.
        doAsync {
            ApiInterface.getClient()?.getBank()?.enqueue(object : Callback<BankBean> {

                override fun onResponse(call: Call<BankBean>, response: Response<BankBean>) {
                    val resource = response.body()
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    if (resource != null && response.isSuccessful()) {
                        if (resource.isError) {
                            Center.showMessage(this@RefillCreateActivity, resource.message)
                        } else {

                            // All four groups are hidden first, and only the groups matched by the
                            // reply become visible again, so a bank missing from the reply never
                            // shows.
                            banks.clear()
                            banks.addAll(resource.obj)
                            findViewById<LinearLayout>(R.id.mGroupBank1).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.mGroupBank2).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.mGroupBank3).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.mGroupBank4).visibility = View.GONE

                            // Only the first entry of alipays fills the fourth group, and its
                            // bank_type becomes that box's tag.
                            if(resource.alipays.size > 0) {
                                val  data = resource.alipays.get(0)
                                findViewById<CheckBox>(R.id.mCheckAlipay).tag = data.bank_type
                                findViewById<LinearLayout>(R.id.mGroupBank4).visibility = View.VISIBLE

                                // The image is scaled to fit within 271 by 406 pixels.
                                val options = RequestOptions().fitCenter().override(271, 406)

                                if (data.image != null && data.image != "") {

                                    val url = Center.adjustUrlImage(data.image)

                                    Glide.with(findViewById<ImageView>(R.id.mImageAlipay).context)
                                        .asBitmap()
                                        .apply(options)
                                        .load(url)
                                        .into(findViewById<ImageView>(R.id.mImageAlipay))

                                    // A tap passes the same adjusted URL and this image view to
                                    // ViewerImage.
                                    findViewById<ImageView>(R.id.mImageAlipay).setOnClickListener { ViewerImage(url, findViewById<ImageView>(R.id.mImageAlipay)) }

                                } else {
                                    // Without an image URL, only the image view is hidden; the
                                    // group itself stays visible.
                                    findViewById<ImageView>(R.id.mImageAlipay).visibility = View.GONE
                                }

                                findViewById<TextView>(R.id.mAlipayNameCn).text = data.name_cn
                                findViewById<TextView>(R.id.mAlipayNameEn).text = data.name_en

                                if (data.url != null && data.url != "") {

                                    // The URL itself is the link text, underlined over its full
                                    // length.
                                    val txt = data.url// link text
                                    val spannableString = SpannableString(txt)
                                    spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)

                                    findViewById<TextView>(R.id.mAlipayUrl).text = spannableString
                                    findViewById<TextView>(R.id.mAlipayUrl).setOnClickListener {

                                        // A tap opens the URL with ACTION_VIEW, started under
                                        // request code 99.
                                        val i = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(data.url)
                                        )
                                        startActivityForResult(i, 99)
                                    }
                                }
                            }

                            // Each bank is matched to one of three groups by a Thai substring of
                            // its name, tested in a fixed order, and each group has its own logo.
                            // A name that matches none is skipped, and a later bank matching the
                            // same substring overwrites the earlier one's texts and tag.
                            for(data in banks) {
                                if(data.bank_name?.contains("กสิกร") == true) {
                                    findViewById<CheckBox>(R.id.mCheckBank1).tag = data.bank_type
                                    findViewById<LinearLayout>(R.id.mGroupBank1).visibility = View.VISIBLE

                                    findViewById<ImageView>(R.id.mImageBank1).setImageResource(R.drawable.kbank)
                                    findViewById<TextView>(R.id.mBankName1).text = Center.getResource(applicationContext,"acc_bank") + data.bank_name
                                    findViewById<TextView>(R.id.mBankBrank1).text = Center.getResource(applicationContext,"acc_branch") + (data.bank_branch ?: "-")
                                    // The account line is bank_acc or "-", then a space, then
                                    // bank_no or nothing; a null bank_acc with bank_no 123 shows
                                    // "- 123".
                                    findViewById<TextView>(R.id.mBankAcc1).text = (data.bank_acc ?: "-") + " " + (data.bank_no ?: "")

                                } else if(data.bank_name?.contains("ไทยพาณิชย์") == true) {
                                    findViewById<CheckBox>(R.id.mCheckBank2).tag = data.bank_type
                                    findViewById<LinearLayout>(R.id.mGroupBank2).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.mImageBank2).setImageResource(R.drawable.scb)
                                    findViewById<TextView>(R.id.mBankName2).text = Center.getResource(applicationContext,"acc_bank") + data.bank_name
                                    findViewById<TextView>(R.id.mBankBrank2).text = Center.getResource(applicationContext,"acc_branch") + (data.bank_branch ?: "-")
                                    findViewById<TextView>(R.id.mBankAcc2).text = (data.bank_acc ?: "-") + " " + (data.bank_no ?: "")
                                } else if(data.bank_name?.contains("กรุงเทพ") == true) {
                                    findViewById<CheckBox>(R.id.mCheckBank3).tag = data.bank_type
                                    findViewById<LinearLayout>(R.id.mGroupBank3).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.mImageBank3).setImageResource(R.drawable.bbl)
                                    findViewById<TextView>(R.id.mBankName3).text = Center.getResource(applicationContext,"acc_bank") + data.bank_name
                                    findViewById<TextView>(R.id.mBankBrank3).text = Center.getResource(applicationContext,"acc_branch") + (data.bank_branch ?: "-")
                                    findViewById<TextView>(R.id.mBankAcc3).text = (data.bank_acc ?: "-") + " " + (data.bank_no ?: "")
                                }
                            }

                            // setupEvent runs here only on a successful reply without an error
                            // flag. An error flag, a failed status or a network failure all leave
                            // the form's events unwired.
                            callback()

                        }
                    }


                }

                override fun onFailure(call: Call<BankBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    Center.showMessage(this@RefillCreateActivity, "Error call service")
                    Log.e("feed_network", t.message.toString())
                }
            })
        }
    }

    /**
     * Fetches the balance for the logged-in user, or for "0", writes it into mCashValue, then
     * calls callback.
     */
    fun loadCash(callback: () -> Unit)  {

        val userid = Center.getUserIdLogin(this) ?: "0"


        ApiInterface.getClient()?.getUserCash(userid)?.enqueue(object : Callback<ResponseStringBean> {


            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val resource = response.body()
                // On a non-successful status or an empty body nothing happens, and callback is not
                // called.
                if (resource != null && response.isSuccessful()) {
                    // An error flag shows the message but still falls through, redrawing the label
                    // with the previous cash and running callback.
                    if (resource.isError) {
                        Center.showMessage(this@RefillCreateActivity, resource.message)
                    } else {
                        // A non-numeric value becomes 0.0 locally, while the raw string still goes
                        // to Center.setCash.
                        cash = resource.obj.toDoubleOrNull() ?: 0.0
                        Center.setCash(resource.obj)
                    }


                    findViewById<TextView>(R.id.mCashValue).text = Center.format(cash) + " " + Center.getResource(applicationContext, "thai_currency")

                    callback()

                }
            }

            // A network failure is only logged; callback does not run, so a save waiting on it
            // shows no success message and stays open.
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())

            }
        })
    }

    /**
     * Returns the intent this screen was started with, unchanged, as the result.
     */
    internal fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)  //Activity.RESULT_OK = -1  Activity.RESULT_CANCELED = 0
    }

    companion object {

        const val START_ACTIVITY_REQUEST_CODE = 0
    }
}
