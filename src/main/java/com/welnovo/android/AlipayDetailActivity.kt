/*
 * Shows the details of one Alipay transfer that arrives as a Parcelable "product" extra, and lets
 * the user open related balance references and the attached images. onCreate reads the item first,
 * then setupViews fills labels and values from it, and setupEvent wires the click handlers. Both
 * read the shared nullable item and fall back to defaults when it or its fields are null. The
 * approval proof section is shown only when the status code is "2".
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Alipay

import dmax.dialog.SpotsDialog

class AlipayDetailActivity : AppCompatActivityCustom() {
    /**
     * Null when the extra is missing or is not an Alipay, so every read uses a safe call with a
     * fallback.
     */
    private var item: Alipay? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Starts at 0.0 and is compared against the parsed total in chkSave.
     */
    private var cash: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_detail)

        progressDialog = SpotsDialog.Builder()
                .setContext(this@AlipayDetailActivity)
                .setTheme(R.style.DialogCustom)
                .build()

        // This must run before setupViews and setupEvent, because both read item.
        item = intent.getParcelableExtra<Parcelable>("product") as Alipay?

        setupViews()
        setupEvent()

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupEvent() {
        // Tapping the status badge shows the cancel remark, or an empty message when there is
        // none.
        findViewById<TextView>(R.id.mStatusValue).setOnClickListener {
            Center.showMessage(this@AlipayDetailActivity, item?.cancel_remark ?: "")
        }

        // startActivityForResult returns at once, so the button is re-enabled in the same click
        // and is not locked while the list is open. The request code is 99, and the id falls back
        // to "0" when item is null.
        findViewById<Button>(R.id.mBottomAction).setOnClickListener { view ->
            view.setEnabled(false)
            val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
            intent.putExtra("id", item?.id ?: "0")
            intent.putParcelableExtra("type", BalanceRefLoad.ALIPAY)
            startActivityForResult(intent, 99)
            view.setEnabled(true)
        }

        // The viewer opens only when an attachment name is set, but it is given path_attachment
        // rather than that name.
        findViewById<ImageView>(R.id.mImageAttachment).setOnClickListener { view ->
            view.setEnabled(false)
            if ((item?.attachment ?: "") != "")
                ViewerImage(item?.path_attachment, view)
            view.setEnabled(true)
        }

        findViewById<ImageView>(R.id.mImageApprove).setOnClickListener { view ->
            view.setEnabled(false)
            if ((item?.approved_upload ?: "") != "")
                ViewerImage(item?.path_approved_upload, view)
            view.setEnabled(true)
        }
    }

    private fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar).title = item?.alipay_no ?: ""

        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext, "alipay_detail")
        findViewById<TextView>(R.id.mNo).text = Center.getResource(applicationContext, "no_for_grid")
        findViewById<TextView>(R.id.mStatus).text = Center.getResource(applicationContext, "status")
        findViewById<TextView>(R.id.mTaobao).text = Center.getResource(applicationContext, "taobao_id")
        findViewById<TextView>(R.id.mAlipay).text = Center.getResource(applicationContext, "alipay_id")

        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(applicationContext, "detail_using_cash")
        findViewById<TextView>(R.id.mTotal).text = Center.getResource(applicationContext, "want_to_transfer")
        findViewById<TextView>(R.id.mRate).text = Center.getResource(applicationContext, "this_order_rate")
        findViewById<TextView>(R.id.mUsecash).text = Center.getResource(applicationContext, "using_system_cash")
        findViewById<TextView>(R.id.mRemark).text = Center.getResource(applicationContext, "remark")

        findViewById<TextView>(R.id.mHeader3).text = Center.getResource(applicationContext, "approved_proof")
        findViewById<TextView>(R.id.mApproveRemark).text = Center.getResource(applicationContext, "remark")

        // Without an attachment, the image view keeps whatever the layout gives it.
        if ((item?.attachment ?: "") != "") Glide.with(applicationContext).load(item?.path_attachment ?: "").into(findViewById<ImageView>(R.id.mImageAttachment))

        findViewById<TextView>(R.id.mNoValue).text = item?.alipay_no
        findViewById<TextView>(R.id.mStatusValue).text = item?.status_ ?: ""
        // The text comes from status_, while the background is chosen by Center.getStatus from the
        // raw status code.
        findViewById<TextView>(R.id.mStatusValue).setBackgroundResource(Center.getStatus(item?.status ?: ""))
        findViewById<TextView>(R.id.mTaobaoValue).text = item?.taobao_id ?: "-"
        findViewById<TextView>(R.id.mAlipayValue).text = item?.alipay_id ?: "-"

        // For example, a total of "120.00" displays as the cn_currency label, a space, then
        // 120.00.
        findViewById<TextView>(R.id.mTotalValue).text = Center.getResource(applicationContext, "cn_currency") + " " + (item?.total ?: "0.00")
        findViewById<TextView>(R.id.mRateValue).text = Center.getResource(applicationContext, "cn_currency") + " 1 = " + item?.rate + " " + Center.getResource(applicationContext, "thai_currency")
        findViewById<TextView>(R.id.mUsecashValue).text = (item?.usecash ?: "0.00") + " " + Center.getResource(applicationContext, "thai_currency")
        findViewById<TextView>(R.id.mRemarkValue).text = item?.remark ?: ""

        // The section is made visible first and hidden again in the else branch, so its final
        // state depends only on the current status.
        findViewById<TextView>(R.id.mHeader3).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mApproveRemark).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mImageApprove).visibility = View.VISIBLE

        // Approval proof is only shown for approved items (status "2")
        if ((item?.status ?: "") == "2") {
            if ((item?.approved_upload ?: "") != "") Glide.with(applicationContext).load(item?.path_approved_upload ?: "").into(findViewById<ImageView>(R.id.mImageApprove))
            // The remark label and approved_remark are joined with no separator between them.
            findViewById<TextView>(R.id.mApproveRemark).text = Center.getResource(applicationContext, "remark") + (item?.approved_remark ?: "")
        } else {
            findViewById<TextView>(R.id.mHeader3).visibility = View.GONE
            findViewById<TextView>(R.id.mApproveRemark).visibility = View.GONE
            findViewById<ImageView>(R.id.mImageApprove).visibility = View.GONE
        }

        findViewById<Button>(R.id.mBottomAction).visibility = View.VISIBLE
        findViewById<Button>(R.id.mBottomAction).text = Center.getResource(applicationContext, "ref_balance_list")
        findViewById<Button>(R.id.mBottomAction).setBackgroundResource(R.color.colorBalance)

        // Setting even an empty listener makes the label clickable, while a tap on it does
        // nothing.
        findViewById<TextView>(R.id.mStatus).setOnClickListener { }
    }

    /**
     * Returns false and shows the no_remain_cash message when cash is below the item total. A
     * missing or non-numeric total counts as 0.0, which always passes because cash cannot go below
     * it.
     */
    fun chkSave(): Boolean {
        var result = true
        var message = ""

        val total = item?.total?.toDoubleOrNull() ?: 0.0

        // For example, a total of "150.50" with a cash of 100.0 gives false.
        if (cash < total) {
            result = false
            message += Center.getResource(applicationContext, "no_remain_cash")
        }
        if (message != "") {
            Center.showMessage(this, message)
        }
        return result
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    private fun sendDataBackToPreviousActivity() {
        // Returns the incoming intent unchanged with RESULT_OK. This does not finish the activity.
        setResult(Activity.RESULT_OK, this@AlipayDetailActivity.intent)
    }
}
