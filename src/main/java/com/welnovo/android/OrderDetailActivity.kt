/*
 * Shows one order: its header fields, a bottom action chosen by status, and a list of shops with
 * their items, tracking rows and totals, plus the payment sheet. The order starts as a parcelable
 * extra or a bare id; onCreate draws it with setupViews, then load refreshes it and redraws.
 * setupViews also asks the server for the user's cash, which lands in cash later. The payment
 * sheet and chkSave both read cash, so a tap before that answer sees 0.0. The adapter flattens
 * each shop into a section row, its item rows, its tracking rows and a summary row, and adds one
 * end row after all shops.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.BottomSheetDialogCustom
import com.welnovo.android.models.FooterOrder
import com.welnovo.android.models.HeaderShop
import com.welnovo.android.models.Order
import com.welnovo.android.models.OrderDetail
import com.welnovo.android.models.OrderDetailBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.TrackAll
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailActivity : AppCompatActivityCustom() {
    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    /**
     * The order being shown. It is null when the intent has neither extra, and every read in
     * setupViews uses safe calls to allow for that.
     */
    var item: Order? = null
    /**
     * These label strings are filled by setupViews on every call and read by the adapter's bind
     * code. The adapter starts with null data, so no row binds before the first setupViews has set
     * them.
     */
    private lateinit var qc_txt: String
    private lateinit var craft_txt: String
    private lateinit var yuan: String
    lateinit var baht: String
    lateinit var mOrderDetailAdapter: OrderDetailAdapter
    private lateinit var lot: String
    private lateinit var warehouse: String
    private lateinit var outchina: String
    private lateinit var thai: String
    private lateinit var export: String
    private lateinit var tracking: String
    private lateinit var car: String
    private lateinit var ship: String
    private lateinit var total_product: String
    private lateinit var total_shipping: String
    private lateinit var total: String
    /**
     * The user's balance as parsed from the getUserCash reply, 0.0 until one arrives. The payment
     * sheet shows it and chkSave compares it with the order total.
     */
    var cash:Double = 0.0
    /**
     * Shown as the yuan grand total in the end row; it starts at 0.0.
     */
    var total_all_yuan = 0.0
    var user: UserLogin? = null
    var progressDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        // The adapter starts empty (getItemCount is 0 for null data) until the detail load gives
        // it data.
        mOrderDetailAdapter = OrderDetailAdapter(null, this@OrderDetailActivity)
        mRecyclerView.adapter = mOrderDetailAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        progressDialog = SpotsDialog.Builder().setContext(this)
                .setTheme(R.style.DialogCustom).build()

        // "product" wins when both extras are present. With only "order_id", item holds just the
        // id until the load fills it in.
        if (intent.hasExtra("product")) {
            item = intent.getParcelableExtra("product")
        } else if (intent.hasExtra("order_id")) {
            item = Order()
            item!!.id = intent.getStringExtra("order_id")
        }

        user = Center.getLogin(applicationContext)
        setupViews()

        swipe_container.setOnRefreshListener { refreshItems() }
        // Shows the spinner for the first load; onItemsLoadComplete clears it from the load
        // callback.
        swipe_container.isRefreshing = true
        // Once the detail has replaced item, setupViews runs a second time for the loaded order,
        // which sends a second balance request.
        load {
            setupViews()
            // Attached only after the second setupViews has written the loaded order's quote into
            // mQuoteValue.
            afterTextChanged(mQuoteValue, SaveOrderQuoteAction(mOrderDetailAdapter))
            onItemsLoadComplete()
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The up arrow closes the screen without setting a result.
        toolbar.setNavigationOnClickListener { _ -> finish() }
    }

    /**
     * Redraws the labels, header values and bottom action from item. It also sends a fresh cash
     * request, so each call means one more network round trip.
     */
    private fun setupViews() {
        mNo.text = Center.getResource(applicationContext, "no_for_grid")
        mReference.text = "Reference"
        mShippingType.text = Center.getResource(applicationContext, "shipping_type")
        mRate.text = Center.getResource(applicationContext, "this_order_rate")
        mQuote.text = Center.getResource(applicationContext, "remark_for_this_order")
        qc_txt = Center.getResource(applicationContext, "qc")
        craft_txt = Center.getResource(applicationContext, "wood_protect")
        yuan = Center.getResource(applicationContext, "cn_currency")
        baht = Center.getResource(applicationContext, "thai_currency")
        lot = Center.getResource(applicationContext, "lot")
        warehouse = Center.getResource(applicationContext, "date_warehouse")
        outchina = Center.getResource(applicationContext, "date_outofchina")
        thai = Center.getResource(applicationContext, "date_thai")
        export = Center.getResource(applicationContext, "export_thing")
        tracking = Center.getResource(applicationContext, "tracking")
        car = Center.getResource(applicationContext, "car")
        ship = Center.getResource(applicationContext, "ship")
        total_product = Center.getResource(applicationContext, "price_total_product")
        total_shipping = Center.getResource(applicationContext, "shipping_in_china")
        total = Center.getResource(applicationContext, "total")

        mNoValue.text = item?.no
        mReferenceValue.text = item?.code + "#" + item?.id
        // For exchange_rate "5.2" this reads "<cn_currency> 1 = 5.2 <thai_currency>". A null rate
        // shows as the text "null".
        mRateValue.text = Center.getResource(applicationContext, "cn_currency") + " 1 = " + item?.exchange_rate + " " + Center.getResource(applicationContext, "thai_currency")
        // The background falls back to ship type "1" when item or ship is null. The text branch
        // below shows the car label for anything other than "1", including null.
        mShippingTypeValue.setBackgroundResource(Center.getShipping(item?.ship ?: "1"))
        if (item?.ship == "1") {
            mShippingTypeValue.text = Center.getResource(applicationContext, "ship")
        } else {
            mShippingTypeValue.text = Center.getResource(applicationContext, "car")
        }
        mQuoteValue.setText(item?.quote)
        mStatus.text = Center.getResource(applicationContext, "status") + ": " + item?.status_txt
        mBottomAction.visibility = View.VISIBLE

        // The user id falls back to "0" when none is stored. A failure is only logged and leaves
        // cash unchanged. A reply flagged isError shows its message, and a non-numeric obj gives
        // 0.0.
        ApiInterface.Factory.getClient().getUserCash(Center.getUserIdLogin(this) ?: "0").enqueue(object : Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val body = response.body()
                if (body != null && response.isSuccessful) {
                    if(body.isError)
                        Center.showMessage(this@OrderDetailActivity, body.message)
                    else
                        cash = body.obj.toDoubleOrNull() ?: 0.0
                }
            }
        })
        // Statuses outside these five keep the button visible with whatever text and listener it
        // already had.
        when (item?.status) {
            "0" -> {
                mBottomAction.text = Center.getResource(applicationContext, "cancel_this")
                mBottomAction.setBackgroundResource(R.color.colorStatusDander)
                mStatus.setBackgroundResource(R.color.colorStatusInfo)
                mBottomAction.setOnClickListener(CancelOrderClickListener(this))
            }
            "1" -> {
                mBottomAction.text = Center.getResource(applicationContext, "summittting_payment")
                mBottomAction.setBackgroundResource(R.color.colorStatusSuccess)
                mStatus.setBackgroundResource(R.color.colorStatusDander)
                // Opens the payment sheet built in onActivityResult
                mBottomAction.setOnClickListener {
                    // Passes the request code and RESULT_OK that the first branch of
                    // onActivityResult checks for, so the sheet opens without starting another
                    // activity.
                    onActivityResult(START_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, intent)
                }
            }
            "2" -> {
                mBottomAction.text = Center.getResource(applicationContext, "ref_balance_list")
                mBottomAction.setBackgroundResource(R.color.colorBalance)
                mStatus.setBackgroundResource(R.color.colorStatusSuccess)
                mBottomAction.setOnClickListener {
                    // startActivityForResult returns at once, so the button is enabled again
                    // within the same click.
                    it.isEnabled = false
                    val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
                    intent.putExtra("id", item!!.id ?: "0")
                    putParcelableExtra(intent, "type", BalanceRefLoad.ORDER)
                    // onActivityResult only acts on request code START_ACTIVITY_REQUEST_CODE, so a
                    // result for 99 goes straight to the superclass.
                    startActivityForResult(intent, 99)
                    it.isEnabled = true
                }
            }
            "3" -> {
                mBottomAction.text = Center.getResource(applicationContext, "ref_balance_list")
                mBottomAction.setBackgroundResource(R.color.colorBalance)
                mStatus.setBackgroundResource(R.color.colorStatusSuccess)
                mBottomAction.setOnClickListener {
                    it.isEnabled = false
                    val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
                    intent.putExtra("id", item!!.id ?: "0")
                    putParcelableExtra(intent, "type", BalanceRefLoad.ORDER)
                    startActivityForResult(intent, 99)
                    it.isEnabled = true
                }
            }
            "-1" -> {
                // A cancelled order has no action. Tapping the status instead shows cancel_remark,
                // or an empty message when there is none.
                mBottomAction.visibility = View.GONE
                mStatus.setBackgroundResource(R.color.colorStatusInverse)
                mStatus.text = Center.getResource(applicationContext, "status") + ": " + item?.status_txt + " (กดเพื่อดูหมายเหตุ)"
                mStatus.setOnClickListener {
                    Center.showMessage(this, item?.cancel_remark ?: "")
                }
            }
        }
    }

    /**
     * Builds a new payment sheet each time it gets START_ACTIVITY_REQUEST_CODE with RESULT_OK. Any
     * other code or result only reaches the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (START_ACTIVITY_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            val view = layoutInflater.inflate(R.layout.bottom_order_payment, null, false)
            val dialog = BottomSheetDialogCustom(this)
            dialog.ownerActivity = this@OrderDetailActivity

            val mPayment = view.findViewById(R.id.mPayment) as TextView
            mPayment.text = Center.getResource(applicationContext, "total_have_to_paid")
            val mCash = view.findViewById(R.id.mCash) as TextView
            mCash.text = Center.getResource(applicationContext, "your_balance")
            val mPaymentType = view.findViewById(R.id.mPaymentType) as TextView
            mPaymentType.text = Center.getResource(applicationContext, "payment_typing")
            val mRemark = view.findViewById(R.id.mRemark) as TextView
            mRemark.text = Center.getResource(applicationContext, "remark")
            val mPaymentValue = view.findViewById(R.id.mPaymentValue) as TextView
            // A missing or non-numeric total shows as 0.0, the same parse chkSave uses.
            val total = item?.total?.toDoubleOrNull() ?: 0.0
            mPaymentValue.text = baht + " " + Center.format(total)
            val mCashValue = view.findViewById(R.id.mCashValue) as TextView
            mCashValue.text = baht + " " + Center.format(cash)
            val mPaymentTypeValue = view.findViewById(R.id.mPaymentTypeValue) as TextView
            mPaymentTypeValue.text = Center.getResource(applicationContext, "using_system_cash")
            val mPaymentSubmit = view.findViewById(R.id.mPaymentSubmit) as Button
            mPaymentSubmit.text = Center.getResource(applicationContext, "summittting_payment")
            // SaveOrderClickListener gets the sheet's view so it can read the sheet's fields on
            // submit.
            view.findViewById<Button>(R.id.mPaymentSubmit).setOnClickListener(SaveOrderClickListener(this, view))

            // Hides the soft keyboard whenever the sheet closes, whether by submit or by swipe.
            dialog.setOnDismissListener { hideKeyboard(this@OrderDetailActivity) }
            dialog.setContentView(view)
            dialog.show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns false and shows no_remain_cash when the balance is below the order total. For cash
     * 1000.0 and total "1200" the result is false; equal amounts pass. A missing or unparsable
     * total counts as 0.0.
     */
    fun chkSave(): Boolean {
        var status = true
        var messages = ""
        val total = item?.total?.toDoubleOrNull() ?: 0.0
        if (cash < total) {
            status = false
            messages = Center.getResource(applicationContext, "no_remain_cash")
        }
        if (messages != "")
            Center.showMessage(this, messages)
        return status
    }

    fun sendDataBackToPreviousActivity() {
        // Hands the incoming intent back as the result but leaves the activity open.
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Pull-to-refresh reloads the detail without calling setupViews, so the header fields and
     * bottom action keep what they last showed.
     */
    fun refreshItems() {
        load { onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        // Safe call, since the callback may run when the synthetic view lookup gives null.
        swipe_container?.isRefreshing = false
    }

    /**
     * Requests the order's detail (LoadOrderDetailAction); OrderDetailResponseCallback fills the
     * adapter and item, then runs callback on every outcome.
     */
    fun load(callback: () -> Unit) {
        // Runs on anko's background executor. The callback then finishes the work on the main
        // thread.
        doAsync(task = LoadOrderDetailAction(this, callback))
    }

    /**
     * An inner class, so bind code can read the activity's label strings and total_all_yuan
     * directly. With null data it shows no rows.
     */
    inner class OrderDetailAdapter(var data: OrderDetailBean?, val context: Context)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The five row kinds returned by getItemViewType and inflated by onCreateViewHolder.
         */
        private var VIEW_SECTION = 0
        private val VIEW_ORDER = 1
        private val VIEW_TRACKING = 2
        private val VIEW_SUMMARY = 3
        private val VIEW_END = 4

        /**
         * Gives code that receives the adapter (the click listeners built in bind) a way to reach
         * the activity.
         */
        val activity: OrderDetailActivity get() = this@OrderDetailActivity

        /**
         * Each holder type runs its own position walk to find its data, so one bind walks the shop
         * list again from the start.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val _data = data
            if (_data != null) {
                if (holder is OrderDetailHolder) {
                    val (shop_index:Int?, item_index:Int?, order: OrderDetail?) = getDataOrder(position)
                    if (order != null) {
                        holder.title.text = order.product_name
                        // Numbers rows per shop. The third item of the second shop shows "2.3".
                        holder.no.text = "${(shop_index ?: 0) + 1}.${(item_index ?: 0) + 1}"

                        // A size containing "//" is treated as an image address and loaded through
                        // Center.adjustUrlImage; otherwise it is printed after the size label.
                        if (order.size.indexOf("//") >= 0) {
                            holder.size.text = Center.getResource(applicationContext, "size")
                            holder.size_img.visibility = View.VISIBLE
                            holder.size_img.setOnClickListener(ImageSizeClickListener(this, order))
                            Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(order.size))
                                    .into(holder.size_img)
                        } else {
                            holder.size_img.visibility = View.GONE
                            holder.size.text = Center.getResource(applicationContext, "size") + " " + order.size
                        }
                        if (order.color.indexOf("//") >= 0) {
                            holder.color.text = Center.getResource(applicationContext, "color")
                            holder.color_img.visibility = View.VISIBLE
                            holder.color_img.setOnClickListener(ImageColorClickListener(this, order))
                            Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(order.color))
                                    .into(holder.color_img)
                        } else {
                            holder.color_img.visibility = View.GONE
                            holder.color.text = Center.getResource(applicationContext, "color") + " " + order.color
                        }

                        //Click Title
                        holder.title.setOnClickListener(RecentDialogClickListener(this, order))
                        //Uploadfile
                        holder.txt_attachment.text = Center.getResource(applicationContext, "attachment")
                        // Hidden first so a reused holder does not keep the previous row's
                        // attachment when this order has none.
                        holder.attachment.visibility = View.GONE
                        holder.txt_attachment.visibility = View.GONE
                        if (order.upload_file != "") {
                            holder.attachment.visibility = View.VISIBLE
                            holder.txt_attachment.visibility = View.VISIBLE
                            Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(order.pathupload_file))
                                    .into(holder.attachment)
                            holder.attachment.setOnClickListener(PathUploadClickListener(this, order))
                        }
                        //Remark
                        holder.remark.visibility = View.GONE
                        if (order.remark != "") {
                            holder.remark.visibility = View.VISIBLE
                            holder.remark.text = Center.getResource(applicationContext, "remark") + ": " + order.remark
                        }
                        holder.cashback.text = order.cashback_remark
                        holder.adminRemark.text = order.admin_remark

                        // For price "12.5" and amount "3" this reads "<yuan> 12.5 x 3".
                        holder.amount.text = yuan + " " + order.price + " x " + order.amount
                        holder.yuan.text = yuan + " " + order.cn_price
                        holder.baht.text = baht + " " + order.th_price
                        Glide.with(applicationContext).load(Center.adjustUrlImage(order.main_image)).into(holder.image)
                        holder.image.setOnClickListener(MainImageClickListener(this, order))
                    }
                } else if (holder is OrderDetailHeaderHolder) {
                    val (index, shop) = getDataHeader(position)
                    if (index != null && shop != null) {
                        holder.shopname.text = "${(index + 1)}. ${shop.shop_name}(${shop.id})"
                        holder.qc.text = qc_txt
                        holder.craft.text = craft_txt
                        // A reused holder still has the previous shop's listeners: they go before
                        // the switches are set, or that shop would take this one's values.
                        holder.isQc.setOnCheckedChangeListener(null)
                        holder.isCraft.setOnCheckedChangeListener(null)
                        holder.isQc.isChecked = shop.is_qc == "1"
                        holder.isCraft.isChecked = shop.is_craft == "1"
                        // Touch cannot flip these switches. The listeners below only copy whatever
                        // state they reach back into the shop's "1"/"0" fields.
                        holder.isQc.isClickable = false
                        holder.isCraft.isClickable = false
                        holder.type.text = Center.getResource(applicationContext, "product_type") + " : " + (shop.product_type_name ?: "-")
                        holder.isQc.setOnCheckedChangeListener { _, isChecked ->
                            shop.is_qc = if (isChecked) "1" else "0"
                        }
                        holder.isCraft.setOnCheckedChangeListener { _, isChecked ->
                            shop.is_craft = if (isChecked) "1" else "0"
                        }
                    }
                } else if (holder is OrderDetailTrackingHolder) {
                    val trackAll = getDataTracking(position)
                    if (trackAll != null) {
                        holder.lot.text = lot + " :"
                        holder.warehouse.text = warehouse + " :"
                        holder.outchina.text = outchina + " :"
                        holder.thai.text = thai + " :"
                        holder.export.text = export + " :"
                        holder.lot_value.text = (trackAll.lot_name ?: "-") + "/" + trackAll.no
                        holder.ship.setBackgroundResource(Center.getShipping(trackAll.ship))
                        if (trackAll.ship == "1") {
                            holder.ship.text = ship
                        } else {
                            holder.ship.text = car
                        }
                        // "00/00/0000" stands for no date and shows as "-".
                        holder.warehouse_value.text = if (trackAll.date_warehouse == "00/00/0000") "-" else trackAll.date_warehouse
                        holder.outchina_value.text = if (trackAll.date_outofchina == "00/00/0000") "-" else trackAll.date_outofchina
                        holder.thai_value.text = if (trackAll.date_thai == "00/00/0000") "-" else trackAll.date_thai
                        holder.row_lot_value.visibility = View.VISIBLE
                        // The export link appears only when payment_id is neither "0" nor "-2".
                        if (trackAll.payment_id != "0" && trackAll.payment_id != "-2") {
                            holder.export.visibility = View.VISIBLE
                            holder.export_value.visibility = View.VISIBLE
                            holder.export_value.text = trackAll.payment_no
                            holder.export_value.setOnClickListener(ExportClickListener(this, trackAll))
                        } else {
                            holder.export.visibility = View.GONE
                            holder.export_value.visibility = View.GONE
                        }
                        holder.tracking.text = tracking

                        // An empty handler is set before the field is refilled, and the handler
                        // that writes into trackAll.quote only after setText. This is the same
                        // order the header switches use for their listeners.
                        afterTextChanged(holder.quote_value) { }
                        // Tracking "-2" marks an item shown as not_buy: its dates are blanked and
                        // the lot row and quote field hidden. An empty tracking shows "-".
                        if (trackAll.tracking != "-2") {
                            holder.tracking_value.text = if (trackAll.tracking == "") "-" else trackAll.tracking
                            holder.quote_value.visibility = View.VISIBLE
                            holder.quote_value.setText(trackAll.quote)
                            afterTextChanged(holder.quote_value) { trackAll.quote = it }
                        } else {
                            holder.tracking_value.text = Center.getResource(applicationContext, "not_buy")
                            holder.warehouse_value.text = ""
                            holder.outchina_value.text = ""
                            holder.thai_value.text = ""
                            holder.row_lot_value.visibility = View.GONE
                            holder.quote_value.visibility = View.GONE
                        }
                    }
                } else if (holder is OrderDetailSummaryHolder) {
                    val footerOrder = getDataSummary(position)
                    if (footerOrder != null) {
                        holder.total_product.text = total_product
                        holder.total_shipping.text = total_shipping
                        holder.total_amount.text = total+ " x " + footerOrder.t_amount

                        holder.total_product_yuan.text = yuan + " " + footerOrder.t_price
                        holder.total_shipping_yuan.text = yuan + " " + footerOrder.price_shipping_cn
                        holder.total_yuan.text = yuan + " " + footerOrder.sum_cn

                        holder.total_product_baht.text = baht + " " + footerOrder.t_price_th
                        holder.total_shipping_baht.text = baht + " " + footerOrder.price_shipping_th
                        holder.total_baht.text = baht + " " + footerOrder.sum_th
                    }
                }else if (holder is OrderDetailEndHolder) {
                    // The baht grand total comes from header_order.total, with 0.0 when it does
                    // not parse. The yuan total comes from the activity's total_all_yuan.
                    holder.total_all_baht.text = baht + " " + Center.format(data!!.header_order.total.toDoubleOrNull() ?: 0.0)
                    holder.total_all_yuan.text = yuan + " " + Center.format(total_all_yuan)
                }
            }
        }

        /**
         * Rows are items + 2 per shop (section and summary) + all tracking rows, plus one end row
         * when any exist. Two shops, one with 2 items and 1 tracking row and one with 1 item and
         * none, give 3 + 4 + 1 + 1 = 9. The walks below agree with this count as long as every
         * entry in obj matches exactly one header's shop_name.
         */
        override fun getItemCount(): Int {
            var _count = (data?.obj?.size ?: 0) + (data?.header?.size ?: 0) * 2
            val footers = data?.footer ?: ArrayList()
            for (footer in footers) {
                _count += footer.track_all.size
            }
            if (_count > 0)
                _count += 1
            return _count
        }

        /**
         * Walks the same order as getItemViewType, from counter -1: for each header index i, the
         * section, the items whose shop_name matches, footer[i]'s tracking rows, then the summary.
         * It returns the shop index, the item index within that shop and the item only for an item
         * row, and nulls otherwise. footer must have an entry for each header index.
         */
        private fun getDataOrder(position: Int): Triple<Int?, Int?, OrderDetail?> {
            var counter = -1
            for (i in 0 until (data?.header?.size ?: 0)) {
                counter++
                if (counter == position) {
                    return Triple(null, null, null)
                } else {
                    val head = data!!.header[i]
                    val orders = data!!.obj.filter { it.shop_name == head.shop_name }
                    for (j in 0 until orders.size) {
                        counter++
                        if (counter == position)
                            return Triple(i, j, orders[j])
                    }
                    val track_all = data!!.footer[i].track_all
                    for (j in 0 until track_all.size) {
                        counter++
                        if (counter == position)
                            return Triple(null, null, null)
                    }
                    counter++
                    if (counter == position)
                        return Triple(null, null, null)
                }
            }
            return Triple(null, null, null)
        }
        /**
         * Same walk. It returns the header index and shop only when position lands on a section
         * row.
         */
        private fun getDataHeader(position: Int): Pair<Int?, HeaderShop?> {
            var counter = -1
            for (i in 0 until (data?.header?.size ?: 0)) {
                counter++
                if (counter == position) {
                    return Pair(i, data!!.header[i])
                } else {
                    val head = data!!.header[i]
                    val orders = data!!.obj.filter { it.shop_name == head.shop_name }
                    for (j in 0 until orders.size) {
                        counter++
                        if (counter == position)
                            return Pair(null, null)
                    }
                    val track_all = data!!.footer[i].track_all
                    for (j in 0 until track_all.size) {
                        counter++
                        if (counter == position)
                            return Pair(null, null)
                    }
                    counter++
                    if (counter == position)
                        return Pair(null, null)
                }
            }
            return Pair(null, null)
        }
        /**
         * Same walk. It returns the tracking entry only when position falls inside
         * footer[i].track_all.
         */
        private fun getDataTracking(position: Int): TrackAll? {
            var counter = -1
            for (i in 0 until (data?.header?.size ?: 0)) {
                counter++
                if (counter == position) {
                    return null
                } else {
                    val head = data!!.header[i]
                    val orders = data!!.obj.filter { it.shop_name == head.shop_name }
                    for (j in 0 until orders.size) {
                        counter++
                        if (counter == position)
                            return null
                    }
                    val track_all = data!!.footer[i].track_all
                    for (j in 0 until track_all.size) {
                        counter++
                        if (counter == position)
                            return track_all[j]
                    }
                    counter++
                    if (counter == position)
                        return null
                }
            }
            return null
        }
        /**
         * Same walk. It returns footer[i] only at the row after that shop's last tracking row.
         */
        private fun getDataSummary(position: Int): FooterOrder? {
            var counter = -1
            for (i in 0 until (data?.header?.size ?: 0)) {
                counter++
                if (counter == position) {
                    return null
                } else {
                    val head = data!!.header[i]
                    val orders = data!!.obj.filter { it.shop_name == head.shop_name }
                    for (j in 0 until orders.size) {
                        counter++
                        if (counter == position)
                            return null
                    }
                    val track_all = data!!.footer[i].track_all
                    for (j in 0 until track_all.size) {
                        counter++
                        if (counter == position)
                            return null
                    }
                    counter++
                    if (counter == position)
                        return data!!.footer[i]
                }
            }
            return null
        }

        /**
         * Any position past the last shop's summary is VIEW_END. In the nine-row example above, 0
         * and 5 are sections, 1, 2 and 6 items, 3 tracking, 4 and 7 summaries, and 8 the end row.
         */
        override fun getItemViewType(position: Int): Int {
            var counter = -1
            for (i in 0 until (data?.header?.size ?: 0)) {
                counter++
                if (counter == position) {
                    return VIEW_SECTION
                } else {
                    val head = data!!.header[i]
                    val orders = data!!.obj.filter { it.shop_name == head.shop_name }

                    for (j in 0 until orders.size) {
                        counter++
                        if (counter == position) {
                            return VIEW_ORDER
                        }
                    }
                    val track_all = data!!.footer[i].track_all
                    for (j in 0 until track_all.size) {
                        counter++
                        if (counter == position) {
                            return VIEW_TRACKING
                        }
                    }
                    counter++
                    if (counter == position) {
                        return VIEW_SUMMARY
                    }
                }
            }
            return VIEW_END
        }

        /**
         * Inflates the layout for the kind getItemViewType chose. The last return covers any other
         * viewType with the item layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_SECTION) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail_header, parent, false)
                return OrderDetailHeaderHolder(view)
            } else if (viewType == VIEW_ORDER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail, parent, false)
                return OrderDetailHolder(view)
            } else if (viewType == VIEW_TRACKING) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail_tracking, parent, false)
                return OrderDetailTrackingHolder(view)
            } else if (viewType == VIEW_SUMMARY) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail_summary, parent, false)
                return OrderDetailSummaryHolder(view)
            } else if (viewType == VIEW_END) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail_end, parent, false)
                return OrderDetailEndHolder(view)
            }
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_detail, parent, false)
            return OrderDetailHolder(view)
        }
    }

    /**
     * Views of one item row: image, title, size and color as text or image, amounts, remarks and
     * attachment.
     */
    class OrderDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val no = itemView.findViewById(R.id.mNo) as TextView
        val image = itemView.findViewById(R.id.mImage) as ImageView
        val title = itemView.findViewById(R.id.mTitle) as TextView
        val size = itemView.findViewById(R.id.mSize) as TextView
        val size_img = itemView.findViewById(R.id.mSizeImg) as ImageView
        val color = itemView.findViewById(R.id.mColor) as TextView
        val color_img = itemView.findViewById(R.id.mColorImg) as ImageView
        val amount = itemView.findViewById(R.id.mAmount) as TextView
        val yuan = itemView.findViewById(R.id.mTotalYuan) as TextView
        val baht = itemView.findViewById(R.id.mTotalBaht) as TextView
        val cashback = itemView.findViewById(R.id.mCashBackRemark) as TextView
        val adminRemark = itemView.findViewById(R.id.mAdminRemark) as TextView
        val attachment = itemView.findViewById(R.id.mAttachment) as ImageView
        val txt_attachment = itemView.findViewById(R.id.mTxtAttachment) as TextView
        val remark = itemView.findViewById(R.id.mRemarkItem) as TextView
    }

    /**
     * Views of a shop's section row: name, product type, and the QC and craft switches with their
     * labels.
     */
    class OrderDetailHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shopname = itemView.findViewById(R.id.mShopName) as TextView
        val type = itemView.findViewById(R.id.mType) as TextView
        val craft = itemView.findViewById(R.id.mCraft) as TextView
        val isCraft = itemView.findViewById(R.id.mSwitchCraft) as Switch
        val qc = itemView.findViewById(R.id.mQc) as TextView
        val isQc = itemView.findViewById(R.id.mSwitchQc) as Switch
    }

    /**
     * Views of a tracking row: lot, dates, ship type, export link, tracking number and the
     * editable quote field.
     */
    class OrderDetailTrackingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lot = itemView.findViewById(R.id.mLot) as TextView
        val warehouse = itemView.findViewById(R.id.mWarehouse) as TextView
        val outchina = itemView.findViewById(R.id.mOutChina) as TextView
        val thai = itemView.findViewById(R.id.mThai) as TextView
        val export = itemView.findViewById(R.id.mExport) as TextView
        val ship = itemView.findViewById(R.id.mShipImg) as TextView

        val row_lot_value = itemView.findViewById(R.id.mRowLotValue) as LinearLayout
        val lot_value = itemView.findViewById(R.id.mLotValue) as TextView
        val warehouse_value = itemView.findViewById(R.id.mWarehouseValue) as TextView
        val outchina_value = itemView.findViewById(R.id.mOutChinaValue) as TextView
        val thai_value = itemView.findViewById(R.id.mThaiValue) as TextView
        val tracking = itemView.findViewById(R.id.mTracking) as TextView
        val tracking_value = itemView.findViewById(R.id.mTrackingValue) as TextView
        val export_value = itemView.findViewById(R.id.mExportValue) as TextView

        val quote_value = itemView.findViewById(R.id.mQuoteValue) as EditText
    }

    /**
     * Views of a shop's summary row: product, shipping and grand totals in yuan and in baht.
     */
    class OrderDetailSummaryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val total_product = itemView.findViewById(R.id.mTotalProduct) as TextView
        val total_shipping = itemView.findViewById(R.id.mTotalShipping) as TextView
        val total_amount = itemView.findViewById(R.id.mTotalAmount) as TextView

        val total_product_yuan = itemView.findViewById(R.id.mTotalProductYuan) as TextView
        val total_shipping_yuan = itemView.findViewById(R.id.mTotalShippingYuan) as TextView
        val total_yuan = itemView.findViewById(R.id.mTotalYuan) as TextView

        val total_product_baht = itemView.findViewById(R.id.mTotalProductBaht) as TextView
        val total_shipping_baht = itemView.findViewById(R.id.mTotalShippingBaht) as TextView
        val total_baht = itemView.findViewById(R.id.mTotalBaht) as TextView
    }

    /**
     * Views of the single end row holding the order's grand totals.
     */
    class OrderDetailEndHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val total_all_yuan = itemView.findViewById(R.id.mTotalAllYuan) as TextView
        val total_all_baht = itemView.findViewById(R.id.mTotalAllBaht) as TextView
    }

}
