/*
 * Shows one Taobao order passed in through the launching intent and lets the user edit only its
 * remark. onCreate loads the order, the stored login and the currency suffix, then fills labels
 * and values, builds the order-line list and wires the balance button. Every remark edit is copied
 * into the order and posted to the server through Retrofit, and a flag records that an edit
 * happened. Leaving by back or by the toolbar's up arrow returns RESULT_OK to the caller only when
 * that flag is set.
 */
package com.welnovo.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnovo.android.apisend.SendRemark
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.Taobao
import com.welnovo.android.models.TaobaoDetail
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import android.app.Activity
import android.app.AlertDialog

import kotlinx.android.synthetic.main.activity_taobao_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaobaoDetailActivity : AppCompatActivityCustom() {

    private var progressDialog: AlertDialog? = null

    private lateinit var mTaobaoDetailAdapter: TaobaoDetailAdapter
    var user: UserLogin? = null
    /**
     * Set by saveQuote and read by sendDataBackToPreviousActivity; it is never reset, so one edit
     * makes every later exit report RESULT_OK.
     */
    private var isChange = false
    lateinit var item: Taobao
    /**
     * The only limit chkSave compares the wanted amount against; nothing shown assigns it, so it
     * stays 0.0.
     */
    private var cash = 0.0
    /**
     * Currency suffix for the yuan column of every list row; it must be loaded before setRecycle,
     * because binding reads it.
     */
    private var yuan: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taobao_detail)
        progressDialog = SpotsDialog.Builder()
                .setContext(this@TaobaoDetailActivity)
                .setTheme(R.style.DialogCustom)
                .build()
        // The order must come in under the "product" key, because setupViews and setRecycle read
        // it right after without a null check.
        item = intent.getParcelableExtra("product")
        user = Center.getLogin(applicationContext)
        yuan = Center.getResource(applicationContext, "cn_currency")
        // The order matters: all three calls below read item, and the adapter reads yuan, so they
        // must come after those fields are loaded.
        setupViews()
        setRecycle()
        setupEvent()
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The up arrow does the same as back: set the result if needed, then close.
        mToolbar.setNavigationOnClickListener { sendDataBackToPreviousActivity(); finish() }
    }

    override fun onBackPressed() {
        sendDataBackToPreviousActivity()
        super.onBackPressed()
    }

    private fun setRecycle() {
        // Rows come straight from item.detail, one row per entry, nulls included.
        mTaobaoDetailAdapter = TaobaoDetailAdapter(item.detail, applicationContext)
        mRecyclerView.adapter = mTaobaoDetailAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
    }

    private fun setupViews() {
        toolbar.title = item.taobao_no
        mHeader1.text = Center.getResource(applicationContext, "detail")
        mNo.text = Center.getResource(applicationContext, "no_for_grid")
        mTaobao.text = Center.getResource(applicationContext, "taobao_id")
        mTaobaoValue.hint = Center.getResource(applicationContext, "taobao_id")
        mQuote.text = Center.getResource(applicationContext, "remark_for_this_order")
        mQuoteValue.hint = Center.getResource(applicationContext, "remark_for_this_order")

        mHeader2.text = Center.getResource(applicationContext, "payment_thing")
        mNo2.text = Center.getResource(applicationContext, "no_for_grid")
        mWantcash.text = Center.getResource(applicationContext, "total_have_to_paided")
        mYuan.text = Center.getResource(applicationContext, "use_cash_cn_short")
        mPaymentType.text = Center.getResource(applicationContext, "payment_typing")
        mPaymentTypeValue.text = Center.getResource(applicationContext, "using_system_cash")
        mRemark.text = Center.getResource(applicationContext, "remark")
        mRemarkValue.hint = Center.getResource(applicationContext, "remark")
        mHeader3.text = Center.getResource(applicationContext, "list_word")
        mTotalYuan.text = Center.getResource(applicationContext, "cn_cash")
        mUseYuan.text = Center.getResource(applicationContext, "cash_cn")
        mTotalService.text = Center.getResource(applicationContext, "total_service")
        mTotalBaht.text = Center.getResource(applicationContext, "total_to_paid")
        mBalance.text = Center.getResource(applicationContext, "ref_balance_list")


        // The number and name are shown read-only, and only the remark field stays editable.
        mNoValue.setText(item.taobao_no)
        mNoValue.isEnabled = false
        mTaobaoValue.setText(item.taobao_name)
        mTaobaoValue.isEnabled = false
        // This is filled before the watcher is attached below, so showing the stored remark does
        // not itself trigger a save.
        mQuoteValue.setText(item.remark)
        mNo2Value.text = item.taobao_no
        mWantcashValue.text = item.usecash
        mYuanValue.text = item.usecash_cn
        mTotalYuanValue.text = item.calculator.total_order
        mUseYuanValue.text = item.calculator.price_cn
        mTotalServiceValue.text = item.calculator.price_th
        mTotalBahtValue.text = item.usecash


        // Each change in the remark field overwrites item.remark and sends a save, so a word typed
        // letter by letter makes one request per letter.
        mQuoteValue.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                item.remark = editable.toString()
                saveQuote()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun saveQuote() {
        // Marked before any reply arrives, so a failed request still makes the screen return
        // RESULT_OK.
        isChange = true
        doAsync {
            uiThread {
                // With no stored login, both credentials are sent as empty strings.
                val sendRemark = SendRemark(user?.username?:"", user?.password?:"", item.remark, item.id)
                val service = ApiInterface.getClient()
                val call = service.saveTaobaoRemark(data = sendRemark)
                call.enqueue(object : Callback<ResponseBean> {
                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                        val result = response.body()
                        // Only a successful reply with a body is inspected. A server error flag
                        // shows its message, while HTTP errors and network failures are ignored
                        // without notice.
                        if (result != null && response.isSuccessful) {
                            if (result.isError) {
                                Center.showMessage(this@TaobaoDetailActivity, result.message)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {

                    }
                })
            }
        }
    }

    fun setupEvent() {
        // Opens the balance list for this order only, tagged with the TAOBAO type so the target
        // knows which kind of id it received.
        mBalance.setOnClickListener { view ->
            view.isEnabled = false
            val i = Intent(applicationContext, BalanceRefListActivity::class.java)
            i.putExtra("id", item.id)
            i.putParcelableExtra("type", BalanceRefLoad.TAOBAO)
            startActivityForResult(i, 99)
            view.isEnabled = true
        }
    }

    fun chkSave(): Boolean {
        var isValid = true
        var mResponseMessage = ""
        val thai = Center.getResource(applicationContext, "thai_currency")
        // The suffix is stripped before parsing. For example, "150" followed by the suffix parses
        // to 150.0, and since that is more than cash, the check fails and shows the
        // no-remaining-cash message. Text that is not a number counts as 0.0.
        val wantCash = mWantcashValue.text.toString().removeSuffix(thai)
        if ((wantCash.toDoubleOrNull()?:0.0) > cash) {
            isValid = false
            mResponseMessage = Center.getResource(applicationContext, "no_remain_cash")
        }
        if (mResponseMessage != "") {
            Center.showMessage(this, mResponseMessage)
        }
        return isValid
    }

    /**
     * Looks up each row's views once by id in the list_taobao_detail layout.
     */
    class TaobaoDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val no = itemView.findViewById<TextView>(R.id.mNo)
        val order = itemView.findViewById<EditText>(R.id.mOrder)
        val yuan = itemView.findViewById<TextView>(R.id.mYuanPostfix)
        val price = itemView.findViewById<EditText>(R.id.mPrice)
        val status = itemView.findViewById<TextView>(R.id.mStatus)
        val cancel = itemView.findViewById<TextView>(R.id.mCancelRemark)
    }

    inner class TaobaoDetailAdapter(val data: List<TaobaoDetail?>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_ITEM = 1
        private var VIEW_ADD = 0
        override fun getItemViewType(position: Int): Int {
            // Entries that are null report a different view type. onCreateViewHolder ignores the
            // type, however, so every row uses the same layout.
            return if (data[position] != null) VIEW_ITEM else VIEW_ADD
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_taobao_detail, parent, false)
            return TaobaoDetailHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The check always holds, since every holder created here is a TaobaoDetailHolder.
            if (holder is TaobaoDetailHolder) {
                val detail = data[position]
                // Numbering is 1-based, so position 0 shows "1.".
                holder.no.text = "${(position + 1)}."
                holder.order.setText(detail?.order)
                holder.price.setText(detail?.price)
                holder.yuan.text = yuan
                holder.status.text = "${Center.getResource(applicationContext, "status")} : ${detail?.status_txt}"
                // A null status falls back to an empty string before Center picks the background.
                holder.status.setBackgroundResource(Center.getStatus(detail?.status?:""))
                holder.cancel.text = detail?.cancel_remark?:""
            }
        }
    }

    private fun sendDataBackToPreviousActivity() {
        if (isChange) {
            // Returns the intent this activity was started with. Without an edit, no result is
            // set, so the caller gets the default RESULT_CANCELED.
            setResult(Activity.RESULT_OK, intent)
        }
    }
}
