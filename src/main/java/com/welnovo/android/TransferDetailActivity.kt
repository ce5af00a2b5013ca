/*
 * Shows one transfer record passed in through the launching intent. It fills the labels with
 * localized strings from Center, loads the attachment and approval images with Glide, and sets up
 * taps that view those images, show the cancel remark or open the balance reference list for this
 * transfer. onCreate reads the record into item before calling setupViews and setupEvent, because
 * both read it. The approval section stays visible only when the record's status is "2".
 */
package com.welnovo.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Transfer

import dmax.dialog.SpotsDialog

class TransferDetailActivity : AppCompatActivityCustom() {
    private var progressDialog: AlertDialog? = null
    /**
     * Starts at 0.0 and is only read by chkSave, where it is compared with the transfer total.
     */
    private var cash:Double = 0.0
    /**
     * Nullable. Every read goes through a safe call, so if the extra is missing, fields show
     * blanks or defaults such as "0.00".
     */
    private var item: Transfer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_detail)
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()
        // The record is stored under the key "product" even though it is a Transfer. If the extra
        // is absent, getParcelableExtra returns null.
        item = intent.getParcelableExtra("product")

        // Must run after item is assigned. Otherwise every field would render from a null record.
        setupViews()
        setupEvent()

        // toolbar
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so supportActionBar is non-null here
        // and the assertion holds.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupEvent() {
        // Tapping the status value shows the cancel remark, or an empty message when there is
        // none.
        findViewById<TextView>(R.id.mStatusValue).setOnClickListener {
            Center.showMessage(this, item?.cancel_remark?:"")
        }
        findViewById<Button>(R.id.mBottomAction).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(
                applicationContext,
                BalanceRefListActivity::class.java
            )
            // The id falls back to "0" when there is no record. The list screen also receives the
            // TRANSFER load type.
            intent.putExtra("id", item?.id ?: "0")
            putParcelableExtra(intent, "type", BalanceRefLoad.TRANSFER)
            // Request code 99 identifies this launch when a result comes back.
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        findViewById<ImageView>(R.id.mImageAttachment).setOnClickListener {
            it.isEnabled = false
            val attachments = item?.attachment?:""
            // The check uses the attachment field, but the viewer opens the separate
            // path_attachment field.
            if(attachments!=""){
                ViewerImage(item?.path_attachment, it)
            }
            it.isEnabled = true
        }
        findViewById<ImageView>(R.id.mImageApprove).setOnClickListener {
            it.isEnabled = false
            val attachments = item?.approved_upload?:""
            // Same pattern as the attachment image: approved_upload decides whether to open, and
            // path_approved_upload is what gets shown.
            if(attachments!=""){
                ViewerImage(item?.path_approved_upload, it)
            }
            it.isEnabled = true
        }
    }

    private fun setupViews() {
        // toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = item?.transfer_no?:""
        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext, "alipay_detail")
        findViewById<TextView>(R.id.mNo).text = Center.getResource(applicationContext, "no_for_grid")
        findViewById<TextView>(R.id.mStatus).text = Center.getResource(applicationContext, "status")
        findViewById<TextView>(R.id.mDetail).text = Center.getResource(applicationContext, "detail")
        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(applicationContext, "detail_using_cash")
        findViewById<TextView>(R.id.mTotal).text = Center.getResource(applicationContext, "want_to_transfer")
        findViewById<TextView>(R.id.mRate).text = Center.getResource(applicationContext, "this_order_rate")
        findViewById<TextView>(R.id.mUsecash).text = Center.getResource(applicationContext, "using_system_cash")
        findViewById<TextView>(R.id.mRemark).text = Center.getResource(applicationContext, "remark")
        findViewById<TextView>(R.id.mHeader3).text = Center.getResource(applicationContext, "approved_proof")
        findViewById<TextView>(R.id.mApproveRemark).text = Center.getResource(applicationContext, "remark")
        val attachment = item?.attachment?:""
        // The image is loaded only when an attachment name exists. Otherwise the layout's default
        // image stays.
        if(attachment!=""){
            Glide.with(applicationContext)
                .load(item?.path_attachment?:"")
                .into(findViewById<ImageView>(R.id.mImageAttachment))
        }
        findViewById<TextView>(R.id.mNoValue).text = item?.transfer_no
        findViewById<TextView>(R.id.mStatusValue).text = item?.status_?: ""
        // The background comes from Center.getStatus using the raw status code. The displayed text
        // comes from status_ instead.
        findViewById<TextView>(R.id.mStatusValue).setBackgroundResource(Center.getStatus(item?.status?:""))
        // non-empty account fields, one per line
        var detail = ""
        // Non-empty fields are joined with newlines. For example, name "A", number "", bank "B"
        // and branch "" give "A\nB", and all-empty fields give "".
        val accountFields = listOf<String>(item?.acc_name?:"", item?.acc_no?: "", item?.acc_bank?:"", item?.acc_branch?:"")
        accountFields.forEach {
            if(it!=""){
                detail = if(detail==""){
                    it
                }else{
                    detail + "\n"+it
                }
            }
        }
        findViewById<TextView>(R.id.mDetailValue).text = detail
        findViewById<TextView>(R.id.mTotalValue).text = Center.getResource(applicationContext, "cn_currency")+ " "+(item?.total?:"0.00")
        findViewById<TextView>(R.id.mRateValue).text = Center.getResource(applicationContext, "cn_currency")+" 1 = "+(item?.rate)+" "+Center.getResource(applicationContext, "thai_currency")
        findViewById<TextView>(R.id.mUsecashValue).text = (item?.usecash?: "0.00")+" "+Center.getResource(applicationContext, "thai_currency")
        findViewById<TextView>(R.id.mRemarkValue).text = (item?.remark?: "")

        // All three approval views are made visible first. The else branch below hides them again
        // for any status other than "2".
        findViewById<TextView>(R.id.mHeader3).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mApproveRemark).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mImageApprove).visibility = View.VISIBLE
        val status = item?.status?:""
        if(status=="2") {
            val approvedUpload = item?.approved_upload?:""
            if(approvedUpload!=""){
                Glide.with(applicationContext)
                    .load(item?.path_approved_upload?:"")
                    .into(findViewById<ImageView>(R.id.mImageApprove))
            }
            // The remark label and the approved remark are joined with no separator between them.
            findViewById<TextView>(R.id.mApproveRemark).text = Center.getResource(applicationContext, "remark")+(item?.approved_remark?: "")
        }else{
            findViewById<TextView>(R.id.mHeader3).visibility = View.GONE
            findViewById<TextView>(R.id.mApproveRemark).visibility = View.GONE
            findViewById<ImageView>(R.id.mImageApprove).visibility = View.GONE
        }
        findViewById<Button>(R.id.mBottomAction).visibility = View.VISIBLE
        findViewById<Button>(R.id.mBottomAction).text = Center.getResource(applicationContext, "ref_balance_list")
        findViewById<Button>(R.id.mBottomAction).setBackgroundResource(R.color.colorBalance)
        findViewById<TextView>(R.id.mStatus).setOnClickListener { }
    }

    /**
     * Returns false and shows the no_remain_cash message when cash is below the total. A total
     * that will not parse counts as 0.00. For example, cash 0.0 with total "150.00" gives false,
     * while total "abc" gives true. The message is skipped if its resource text is empty.
     */
    fun chkSave():Boolean{
        val total:String = item?.total?:"0.00"
        if(cash<(total.toDoubleOrNull()?:0.00)){
            val message = Center.getResource(applicationContext, "no_remain_cash")
            if(message!=""){
                Center.showMessage(
                    this,
                    message
                )
            }
            return false
        }else{
            return true
        }
    }

    private fun sendDataBackToPreviousActivity() {
        // Returns the launching intent itself, unchanged, as the result data with RESULT_OK.
        setResult(RESULT_OK, intent)
    }

    companion object {
        /**
         * Request code constant with value 0, separate from the 99 used for the balance list
         * launch.
         */
        const val START_ACTIVITY_REQUEST_CODE = 0
    }
}
