/*
 * Shows the server's list of payable items, lets the user pick some, filter them by shipping stage
 * and go on to pay for the selection. load() fetches the list and stores the full result in list.
 * It also fills listShow, which is the same object the adapter reads as data. The segmented filter
 * copies subsets of list into listShow. Every selection change, whether from a row checkbox, the
 * select-all box or a detail screen's result, goes through setSelectedItem and then setCountItem,
 * so the selectedItem contents, the count and the total stay in step. Results from the create and
 * detail screens come back through onActivityResult, which either reloads the list or patches the
 * matching row.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welnovo.android.apisend.SendPayment
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Payment
import com.welnovo.android.models.PaymentBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import info.hoang8f.android.segmented.SegmentedGroup

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentActivity : AppCompatActivityCustom() {
    internal lateinit var mPaymentAdapter: PaymentAdapter
    /**
     * Read in onCreate from the "thai_currency" resource before setCountItem first runs; it
     * prefixes every total shown.
     */
    private lateinit var currency: String
    private var progressDialog: AlertDialog? = null
    /**
     * Full result of the last successful load; the filters and select-all work from this list, not
     * from the visible rows.
     */
    internal var list: ArrayList<Payment> = ArrayList()
    /**
     * Backing list of mPaymentAdapter; the adapter holds this same object, so changes here show
     * after a notify call. Null entries render as a progress row.
     */
    private var listShow: ArrayList<Payment?> = ArrayList()
    /**
     * Payments picked for payment, unique by id; it is sent to the create and detail screens.
     */
    internal var selectedItem: ArrayList<Payment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)


        findViewById<TextView>(R.id.mcraftqc).text = Center.getResource(applicationContext, "craft_and_qc")
        findViewById<TextView>(R.id.mqc).text = Center.getResource(applicationContext, "qc")
        findViewById<TextView>(R.id.mwood_protect).text = Center.getResource(applicationContext, "wood_protect")
        findViewById<TextView>(R.id.mclaim).text = "claim"

        // The adapter must exist before setupEventWidget and load run, because their listeners and
        // callbacks touch mPaymentAdapter.
        mPaymentAdapter = PaymentAdapter(listShow, this)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mPaymentAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        currency = Center.getResource(applicationContext, "thai_currency")
        setupEventWidget()
        setCountItem()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener({
            finish()
        })

        //swipe
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener { refreshItems() }
        // The spinner is started by hand for the first load; onItemsLoadComplete stops it when the
        // request ends.
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
        load { onItemsLoadComplete() }
    }

    /**
     * Matches are by id because an item returned through an Intent is a parcel copy, not the
     * object held in the adapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful create screen leads to a list reload, then Center.loadCash, and only then
        // is the refresh spinner stopped.
        if (requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            load {
                Center.loadCash(applicationContext) { onItemsLoadComplete() }
            }
        }else if (requestCode == START_ACTIVITY_DETAIL_REQUEST_CODE && data != null) {
            // RESULT_OK means the detail screen changed the item's selection, which is carried in
            // the "checked" extra.
            if (resultCode == Activity.RESULT_OK) {
                val checked: Boolean = data.getBooleanExtra("checked", false)
                val item: Payment = data.getParcelableExtra("item")
                setSelectedItem(checked, item)
                setCountItem()
                val itemOld = mPaymentAdapter.data.find({ i -> i?.id == item.id })
                if (itemOld != null) {
                    itemOld.isSelect = if (checked) "1" else "0"
                    mPaymentAdapter.notifyDataSetChanged()
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER){
                val item: Payment = data.getParcelableExtra("item")
                val itemOld = mPaymentAdapter.data.find({ i -> i?.id == item.id })
                if (itemOld != null) {
                    itemOld.quote = item.quote
                    mPaymentAdapter.notifyDataSetChanged()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    fun refreshItems() {
        load { onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        // Stop refresh animation
        if (findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        }
    }

    /**
     * The callback is invoked on failure, on a non-successful or empty response, and after an
     * error or success body. Callers depend on this to stop the spinner. Retrofit delivers enqueue
     * callbacks on the main thread, so the view updates in onResponse run there.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            val search = findViewById<EditText>(R.id.mSearch).text.toString()
            // Sends the current search box text as the filter, so a pull-to-refresh also keeps the
            // search.
            val sent = SendPayment("", search, false)
            ApiInterface.Factory.getClient().getPayment(user = Center.getUserIdLogin(applicationContext)
                    ?: "0", data = sent).enqueue(object : Callback<PaymentBean> {
                override fun onFailure(call: Call<PaymentBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<PaymentBean>, response: Response<PaymentBean>) {
                    val body = response.body()
                    if (body != null && response.isSuccessful) {
                        if (body.isError) {
                            Center.showMessage(this@PaymentActivity, body.message)
                        } else {
                            // keep items selected before the reload selected in the new result
                            selectedItem.forEach { x ->
                                val selected = body.obj.find({ i -> i.id == x.id })
                                if (selected != null) {
                                    selected.isSelect = "1"
                                }
                            }
                            // Rebuilding from body.obj makes selectedItem hold the new objects. It
                            // also adds items the server already flags with isSelect "1", and
                            // drops earlier picks that are no longer returned.
                            selectedItem.clear()
                            body.obj.filter { i -> i.isSelect == "1" }.forEach { x -> selectedItem.add(x) }
                            setCountItem()
                            list.clear()
                            list.addAll(body.obj)
                            // data is listShow, so the list is filled directly here. The check on
                            // mAll below may raise no change event if mAll is already checked.
                            mPaymentAdapter.data.clear()
                            mPaymentAdapter.data.addAll(body.obj)
                            findViewById<SegmentedGroup>(R.id.mSegmented).check(R.id.mAll)
                            mPaymentAdapter.notifyDataSetChanged()
                        }
                        callback()
                    } else {
                        callback()
                    }
                }
            })
        }

    }

    private fun setupEventWidget() {
        // Only items in list with can_payment "1" are toggled, whether or not the current filter
        // shows them. Every one takes the checkbox's new state.
        findViewById<CheckBox>(R.id.mCheckboxAll).setOnClickListener {
            doAsync {
                uiThread {
                    list.filter { i -> i.can_payment == "1" }.forEach { x ->
                        x.isSelect = if (findViewById<CheckBox>(R.id.mCheckboxAll).isChecked) "1" else "0"
                        setSelectedItem(findViewById<CheckBox>(R.id.mCheckboxAll).isChecked, x)
                    }
                    mPaymentAdapter.notifyDataSetChanged()
                    setCountItem()
                }
            }
        }
        // "00/00/0000" marks an unset date. Shipping means date_outofchina is set but date_thai is
        // not, received means date_thai is set, and the last tab means neither date is set.
        findViewById<SegmentedGroup>(R.id.mSegmented).setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.mAll -> {
                    listShow.clear()
                    listShow.addAll(list)
                }
                R.id.mShipping -> {
                    listShow.clear()
                    listShow.addAll(list.filter { i -> i.date_thai == "00/00/0000" && i.date_outofchina != "00/00/0000" })
                }
                R.id.mImReceive -> {
                    listShow.clear()
                    listShow.addAll(list.filter { i -> i.date_thai != "00/00/0000" })
                }
                R.id.mChinese -> {
                    listShow.clear()
                    listShow.addAll(list.filter { i -> i.date_thai == "00/00/0000" && i.date_outofchina == "00/00/0000" })
                }
            }
            mPaymentAdapter.notifyDataSetChanged()
        }
        findViewById<Button>(R.id.mPayment).setOnClickListener {
            // The button is disabled during the click so that a repeat tap cannot start a second
            // screen; it is enabled again on both paths.
            it.isEnabled = false
            // When nothing is selected, a message is shown and the create screen is not opened.
            if (selectedItem.size == 0) {
                Center.showMessage(this, "กรุณาเลือกรายการ")
                it.isEnabled = true
                return@setOnClickListener
            }
            val intent = Intent(applicationContext, PaymentCreateActivity::class.java)
            intent.putParcelableArrayListExtra("selectedItem", selectedItem)
            startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE)
            it.isEnabled = true
        }

        // Any editor action, not only search, hides the keyboard and reloads using the typed text;
        // returning true consumes the event.
        findViewById<EditText>(R.id.mSearch).setOnEditorActionListener { v, actionId, event ->
            hideKeyboard(this@PaymentActivity)
            load { onItemsLoadComplete() }
            true
        }
    }

    /**
     * Adds only when checked and absent, and removes only when unchecked and present. Repeated
     * calls with the same state do nothing, so the list never holds two entries with one id.
     */
    internal fun setSelectedItem(checked: Boolean, item: Payment) {
        var stored: Payment? = selectedItem.find({ i -> i.id == item.id })
        if (checked && stored == null) {
            selectedItem.add(item)
        } else if (!checked && stored != null) {
            selectedItem.remove(stored)
        }
    }

    /**
     * A total that cannot be parsed counts as 0. For example, totals "120.50", "abc" and "30" give
     * a count of 3 and a sum of 150.5.
     */
    internal fun setCountItem() {
        findViewById<TextView>(R.id.mAmountAll).text = selectedItem.size.toString()
        var total = 0.0
        selectedItem.forEach { item ->
            total += item.total.toDoubleOrNull() ?: 0.0
        }
        findViewById<TextView>(R.id.mTotal).text = "$currency ${Center.format(total)}"
    }

    /**
     * Holds the row views, looked up once per inflated list_payment layout and reused on each
     * bind.
     */
    class PaymentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val row: LinearLayout
        val checknbox: CheckBox
        val lot: TextView
        val tracking: TextView
        val amount: TextView
        val weight: TextView
        val cube: TextView
        val price: TextView
        val pricesale: TextView
        val groupStatus: RelativeLayout
        val status: TextView
        val statusDate: TextView

        init {
            row = itemView.findViewById(R.id.mRow)
            checknbox = itemView.findViewById(R.id.mCheckbox)
            lot = itemView.findViewById(R.id.mLot)
            tracking = itemView.findViewById(R.id.mTracking)
            amount = itemView.findViewById(R.id.mAmount)
            weight = itemView.findViewById(R.id.mWeight)
            cube = itemView.findViewById(R.id.mCube)
            price = itemView.findViewById(R.id.mPrice)
            pricesale = itemView.findViewById(R.id.mPricesale)
            groupStatus = itemView.findViewById(R.id.mGroupStatus)
            status = itemView.findViewById(R.id.mStatus)
            statusDate = itemView.findViewById(R.id.mStatusDate)
        }
    }

    /**
     * Inner class, so it can call the activity's setSelectedItem, setCountItem,
     * startActivityForResult and getString.
     */
    inner class PaymentAdapter(val data: ArrayList<Payment?>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * 0 marks a progress row, 1 a payment row and -1 the placeholder shown when data is empty.
         */
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vh: RecyclerView.ViewHolder
            if (viewType == VIEW_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_payment, parent, false)
                vh = PaymentHolder(v)
            } else if (viewType == VIEW_PROG) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                vh = ProgressViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                vh = EmptyHolder(v)
            }
            return vh
        }

        override fun getItemViewType(position: Int): Int {
            // With an empty list, position 0 is the one fake item that getItemCount reports, and
            // it gets the empty layout.
            return if (data.size == 0) VIEW_EMPTY else if (data[position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int {
            // Reports one item when data is empty, so that the placeholder row can be shown.
            return if (data.size == 0) 1 else data.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PaymentHolder) {
                val item: Payment? = data[position]
                // The click listener is set again on every bind so that a recycled holder acts on
                // the item now bound. Rows that cannot be paid get an unchecked, invisible box.
                if (item != null && item.can_payment == "1") {
                    holder.checknbox.visibility = View.VISIBLE
                    holder.checknbox.isChecked = item.isSelect == "1"
                    holder.checknbox.setOnClickListener {
                        item.isSelect = if (holder.checknbox.isChecked) "1" else "0"
                        setSelectedItem(holder.checknbox.isChecked, item)
                        setCountItem()
                    }
                } else {
                    holder.checknbox.isChecked = false
                    holder.checknbox.visibility = View.INVISIBLE
                }
                holder.lot.text = item?.lot_col ?: "-"
                // With tracking "T1", type "Air" and tracking_client ["A","B"], the text becomes
                // "T1 (Air)\nA\nB". With no client codes, it becomes "T1 (Air)".
                val multiLine = item?.tracking_client?.joinToString("\n")
                val multiLineLength = item?.tracking_client?.size ?: 0
                val typeName = item?.type_name ?: "-"
                val tag = StringBuilder("${item?.tracking} (")
                if (multiLineLength > 0) {
                    holder.tracking.text = tag.append("${typeName})\n${multiLine}").toString()
                } else {
                    holder.tracking.text = tag.append(typeName).append(')').toString()
                }
                // The background colour is decided in priority order: payment_id "-3" first, then
                // craft with qc, then craft alone, then qc alone, else white.
                if (item?.payment_id == "-3") { //claim
                    holder.row.setBackgroundResource(R.color.colorClaim)
                } else if (item?.is_craft == "1" && item.is_qc == "1") {
                    holder.row.setBackgroundResource(R.color.colorCraftQc)
                } else if (item?.is_craft == "1") {
                    holder.row.setBackgroundResource(R.color.colorCraft)
                } else if (item?.is_qc == "1") {
                    holder.row.setBackgroundResource(R.color.colorQc)
                } else {
                    holder.row.setBackgroundResource(R.color.colorWhite)
                }

                holder.amount.text = item?.amount
                holder.weight.text = item?.weight

                val width = item?.width?.toDoubleOrNull() ?: 0.0
                val length = item?.long?.toDoubleOrNull() ?: 0.0
                val height = item?.height?.toDoubleOrNull() ?: 0.0
                val amount = item?.amount?.toDoubleOrNull() ?: 0.0
                // Unparseable sizes count as 0. For example, 50 × 40 × 30 = 60000, divided by
                // 1,000,000 gives 0.06, and times amount 2 gives 0.12.
                val cubic = (width * length * height) / 1_000_000.0 * amount
                holder.cube.text = Center.formatWithDigit(cubic, 4)
                val total = if (item?.total?.toDoubleOrNull() == null) 0.0 else item.total.toDoubleOrNull()
                holder.price.text = Center.format(total?:0.0)
                holder.pricesale.visibility = View.GONE
                // If total_full is null it falls back to total, so the struck-through full price
                // appears only when the two strings differ.
                val totalFull = item?.total_full ?: item?.total
                if (totalFull != item?.total) {
                    holder.pricesale.text = item?.total_full
                    holder.pricesale.visibility = View.VISIBLE
                    holder.pricesale.paintFlags = holder.pricesale.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                // The white text colours are set on every bind because the no-date branch below
                // turns them dark on recycled views.
                holder.status.setTextColor(Color.parseColor("#ffffff"))
                holder.statusDate.setTextColor(Color.parseColor("#ffffff"))
                //setColor per 1 KG / M3
                holder.cube.setTextColor(Color.GRAY)
                holder.weight.setTextColor(Color.GRAY)
                // At most one of weight or cube is highlighted, and price_kg wins when both rates
                // are non-zero. A rate that is "0.00" or unparseable counts as unset.
                if (item?.price_kg != "0.00" && (item?.price_kg?.toDoubleOrNull() ?: 0.0) != 0.0) {
                    holder.weight.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorSubPrimary))
                } else if (item?.price_cubic != "0.00" && (item?.price_cubic?.toDoubleOrNull() ?: 0.0) != 0.0) {
                    holder.cube.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorSubPrimary))
                }
                // The elvis operator binds tighter than !=, so a null date counts as the unset
                // placeholder. The first set date among thai, out-of-china and warehouse decides
                // the status.
                if (item?.date_thai ?: "00/00/0000" != "00/00/0000") {
                    holder.groupStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.colorStatusThai))
                    holder.status.text = getString(R.string.to_thai)
                    holder.statusDate.text = item?.date_thai
                } else if (item?.date_outofchina ?: "00/00/0000" != "00/00/0000") {
                    holder.groupStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.colorStatusOutChina))
                    holder.status.text = getString(R.string.out_of_china)
                    holder.statusDate.text = item?.date_outofchina
                } else if (item?.date_warehouse ?: "00/00/0000" != "00/00/0000") {
                    holder.groupStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.colorStatusWarehouse))
                    holder.status.text = getString(R.string.warehouse)
                    holder.statusDate.text = item?.date_warehouse
                } else {
                    holder.groupStatus.setBackgroundColor(Color.parseColor("#ffffff"))
                    holder.status.setTextColor(Color.parseColor("#333333"))
                    holder.statusDate.setTextColor(Color.parseColor("#333333"))
                    holder.status.text = "-"
                    holder.statusDate.text = ""
                }

                holder.row.setOnClickListener {
                    // adapterPosition is read at click time, because the row's position can change
                    // after binding.
                    val itemOld = data[holder.adapterPosition]
                    val intent = Intent(applicationContext, PaymentDetailActivity::class.java)
                    intent.putExtra("item", itemOld)
                    // The current selection is passed along so the detail screen can send back the
                    // item's checked state.
                    intent.putParcelableArrayListExtra("selectedItem", selectedItem)
                    startActivityForResult(intent, START_ACTIVITY_DETAIL_REQUEST_CODE)

                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.setIndeterminate(true)
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_payment)
                holder.text.setText(Center.getResource(applicationContext, "no_data"))
                holder.action.setText(Center.getResource(applicationContext, "goto_create_tracking"))
                holder.action.setOnClickListener {
                    val intent = Intent(applicationContext, TrackingActivity::class.java)
                    // Request code 99 matches neither companion code, so returning from this
                    // screen triggers no reload.
                    startActivityForResult(intent, 99)
                }
            }
        }


    }

    companion object {
        /**
         * These codes let onActivityResult tell a return from the create screen (0) apart from a
         * return from a detail screen (1).
         */
        internal const val START_ACTIVITY_REQUEST_CODE = 0
        internal const val START_ACTIVITY_DETAIL_REQUEST_CODE = 1
    }


}
