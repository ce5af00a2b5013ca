/*
 * Shows one cashback record passed in the launching intent under "product": its number, an
 * editable remark, the total with a currency label, and a list of detail rows with date, status
 * and attachment thumbnail. onCreate loads the record, the logged-in user and the currency label
 * before building views, because setupViews, setRecycle and the adapter all read those fields.
 * Every edit to the remark is copied into the record, sent through saveShopbackRemark, and sets
 * isChange. When the user leaves through the toolbar or back, isChange decides whether RESULT_OK
 * is returned.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendRemark
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.Shopback
import com.welnovo.android.models.ShopbackDetail
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_shopback_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShopbackDetailActivity : AppCompatActivityCustom() {
    private lateinit var mShopbackDetailAdapter: ShopbackDetailAdapter

    private var progressDialog: AlertDialog? = null
    /**
     * Currency label from Center.getResource; the total line and every row's price suffix read it.
     */
    private var yuan: String = ""
    /**
     * Set by the first remark edit and never cleared, so one edit is enough to report RESULT_OK on
     * exit.
     */
    private var isChange: Boolean = false
    lateinit var item: Shopback
    var user: UserLogin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopback_detail)

        progressDialog = SpotsDialog.Builder()
            .setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()
        // Must run before setupViews and setRecycle, which read item through its lateinit field.
        item = intent.getParcelableExtra<Parcelable>("product") as Shopback
        user = Center.getLogin(applicationContext)
        yuan = Center.getResource(applicationContext, "cn_currency")

        setupViews()
        setRecycle()
        setupEvent()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The result is set before finish() so the caller receives it; onBackPressed does the same
        // before calling super.
        toolbar.setNavigationOnClickListener { sendDataBackToPreviousActivity(); this@ShopbackDetailActivity.finish() }
    }

    override fun onBackPressed() {
        sendDataBackToPreviousActivity()
        super.onBackPressed()
    }

    private fun setRecycle() {
        // item.detail is force-unwrapped, so a record without a detail list fails here.
        mShopbackDetailAdapter = ShopbackDetailAdapter(item.detail!!, applicationContext)
        mRecyclerView.adapter = mShopbackDetailAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        mShopbackDetailAdapter.notifyDataSetChanged()
    }

    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = item.shop_cashback_no

        mHeader1.text = Center.getResource(applicationContext, "detail")
        mNo.text = Center.getResource(applicationContext, "no_for_grid")
        mQuote.text = Center.getResource(applicationContext, "remark_for_this_order")
        mQuoteValue.hint = Center.getResource(applicationContext, "remark_for_this_order")

        mHeader2.text = Center.getResource(applicationContext, "list_word")
        mTotal.text = Center.getResource(applicationContext, "total_to_paid_back")
        mBalance.text = Center.getResource(applicationContext, "ref_balance_list")

        mNoValue.setText(item.shop_cashback_no)
        // The number is shown but cannot be edited.
        mNoValue.isEnabled = false
        mQuoteValue.setText(item.remark)
        // The watcher is attached after the remark is filled in, so loading the stored remark does
        // not count as a change or trigger a save.
        mQuoteValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The record is updated first because saveQuote reads the remark from item, not
                // from the field.
                item.remark = s.toString()
                // Called after each text change, so typing a word sends one request per character.
                saveQuote()
            }

        })

        mTotalValue.text = "$yuan ${item.total}"
    }

    // Marks the order as changed and sends the current remark to the server
    fun saveQuote() {
        // Flagged before the request, so the result reflects the attempt even if the call fails.
        isChange = true
        doAsync {
            // Start background task
            uiThread {
                // A missing login sends empty credentials instead of stopping.
                var username = user?.username ?: ""
                var password = user?.password ?: ""
                var shopid = item.id
                var remark = item.remark
                val sendData = SendRemark(username, password, remark, shopid)
                val api = ApiInterface.Factory.getClient()
                // Retrofit's enqueue runs the call off the main thread and delivers the callback
                // later.
                api.saveShopbackRemark(data = sendData).enqueue(object :
                    Callback<ResponseBean> {
                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    }

                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                        val data = response.body()
                        // The server's message is shown only when the HTTP call succeeded, a body
                        // was parsed and that body reports an error; other outcomes show nothing.
                        if (data!=null && response.isSuccessful){
                            if (data.isError) {
                                Center.showMessage(this@ShopbackDetailActivity, data.message)
                            }
                        }
                    }

                })
            }
        }
    }

    /**
     * An inner class, so rows can use the activity's yuan label, applicationContext and
     * ViewerImage.
     */
    inner class ShopbackDetailAdapter(val data:List<ShopbackDetail>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_ITEM = 1
        private var VIEW_ADD = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                RecyclerView.ViewHolder {
            // create a new view
            val viewLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_shopback_detail, parent, false)
            return ShopbackDetailHolder(viewLayout)
        }

        override fun getItemViewType(position: Int): Int {
            // onCreateViewHolder ignores the view type, so both values produce the same holder.
            return if (data[position] != null) VIEW_ITEM else VIEW_ADD
        }

        override fun getItemCount(): Int {
            return data!!.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ShopbackDetailHolder) {
                val detail = data!![position]
                // Numbering is one-based: position 0 shows "1.".
                holder.no.text = (position + 1).toString() + "."
                holder.order.text = detail?.order
                holder.price.text = detail?.price
                holder.yuan.text = yuan

                val dateInput = "yyyy-MM-dd HH:mm:ss"
                val dateOutput = "dd/MM/yyyy HH:mm"
                // Rewrites the stored "year-month-day hours:minutes:seconds" text as
                // "day/month/year hours:minutes" and drops the seconds.
                val parseDate = SimpleDateFormat(dateInput)
                val formater = SimpleDateFormat(dateOutput)

                val d = parseDate.parse(detail?.submit_date)
                holder.date.text = formater.format(d)

                holder.status.text = "${Center.getResource(applicationContext, "status")}: ${detail?.status_txt}"
                holder.status.setBackgroundResource(Center.getStatus(detail?.status ?: ""))

                // The placeholder is set first because holders are reused. Without it, a row with
                // no attachment would keep the previous row's image.
                holder.image.setImageResource(R.drawable.placeholder_image)
                val attachment = detail?.attachment ?: ""
                if (attachment != "") {
                    Glide.with(applicationContext)
                        .load(detail?.path_attachment)
                        .into(holder.image)
                }

                holder.image.setOnClickListener{ view ->
                    view.isEnabled = false
                    val attachment1 = detail?.attachment ?: ""
                    if (attachment1 != "") {
                        // Builds one path per row, with an empty string for a missing path. The
                        // list index then matches the adapter position passed next.
                        val images: List<String> = data.map { it?.path_attachment ?: "" }
                        this@ShopbackDetailActivity.ViewerImage(
                            images,
                            holder.adapterPosition,
                            holder.image
                        )
                    }
                    view.isEnabled=true
                }
            }
        }
    }

    /**
     * A nested class. It looks up the row views once per holder, so binding a row does no view
     * searches.
     */
    class ShopbackDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val no = itemView!!.findViewById<TextView>(R.id.mNo)
        val order = itemView!!.findViewById<TextView>(R.id.mOrder)
        val yuan = itemView!!.findViewById<TextView>(R.id.mYuanPostfix)
        val price = itemView!!.findViewById<TextView>(R.id.mPrice)
        val date = itemView!!.findViewById<TextView>(R.id.mDate)
        val status = itemView!!.findViewById<TextView>(R.id.mStatus)
        val image = itemView!!.findViewById<ImageView>(R.id.mAttachment)
    }

    fun setupEvent() {
        mBalance.setOnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
            intent.putExtra("id", this@ShopbackDetailActivity.item.id)
            intent.putParcelableExtra("type", BalanceRefLoad.SHOPCASHBACK)
            // Passes the record id and the SHOPCASHBACK type to the balance list. The click
            // handler is turned off and back on around the launch.
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
    }

    private fun sendDataBackToPreviousActivity() {
        if (isChange) {
            // Returns the intent that started this activity. Without a change, no result is set
            // here, so the caller gets Android's default cancelled result.
            setResult(Activity.RESULT_OK, intent)
        }
    }
}
