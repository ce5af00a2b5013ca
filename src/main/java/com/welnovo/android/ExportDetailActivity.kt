/*
 * Shows the detail screen of one export bill, from the `Export` passed as the "product" extra.
 * `onCreate` sets the static labels, reads that extra and wires the tracking list before `load` is
 * called. `load` fetches the bill with Retrofit, and a successful reply fills `paymentDetail`,
 * `bill_payment` and the tracking list shared with the adapter. `setupView` and `updateSummary`
 * read those `lateinit` fields, so they may only run after such a reply. Tapping a row or the
 * total value shows text built by `getTrackingMore`.
 */
package com.welnovo.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendUser
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.BillPayment
import com.welnovo.android.models.Export
import com.welnovo.android.models.ExportDetailBean
import com.welnovo.android.models.Tracking
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExportDetailActivity : AppCompatActivityCustom() {

    var search = ""
    /**
     * Decides in `load` whether a reply replaces the list (1) or replaces its last entry; it
     * starts at 1.
     */
    var page = 1
    /**
     * Null when the activity is started without a "product" extra; the id lookups then fall back
     * to "0".
     */
    private var item: Export? = null
    /**
     * Passed to the adapter as its `data`, so the activity and the adapter work on the same list
     * object.
     */
    private var list: MutableList<Tracking> = mutableListOf()
    private lateinit var mExportDetailAdapter : ExportDetailAdapter
    /**
     * Set only in a successful, non-error reply; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var paymentDetail: ExportDetailBean
    lateinit var bill_payment: BillPayment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.mcraftqc).text = Center.getResource(applicationContext!!,"craft_and_qc")
        findViewById<TextView>(R.id.mqc).text = Center.getResource(applicationContext!!,"qc")
        findViewById<TextView>(R.id.mwood_protect).text = Center.getResource(applicationContext!!,"wood_protect")
        findViewById<TextView>(R.id.mclaim).text = "claim"

        // Must be read before `load`, because the request id and the balance-list id both come
        // from it.
        item = intent.getParcelableExtra("product")
        findViewById<TextView>(R.id.mexStatus).text = Center.getResource(applicationContext!!,"using_system_cash")
        // `setRecycle` has to run before `load`, since the response callback uses the `lateinit`
        // adapter.
        setRecycle()
        load()
    }

    /**
     * Fills the bill panel from `bill_payment`, so it is called only from the success branch of
     * `load`.
     */
    fun setupView(){
        findViewById<TextView>(R.id.mExportPrice).text = Center.getResource(applicationContext!!,"export_price")
        findViewById<TextView>(R.id.porex1).text = bill_payment.send_name
        findViewById<TextView>(R.id.porex2).text = bill_payment.send_address
        findViewById<TextView>(R.id.porex3).text = bill_payment.send_phone
        findViewById<TextView>(R.id.porex4).text = bill_payment.shipping_type_name
        findViewById<TextView>(R.id.porex7).text = bill_payment.export_tracking
        // Each amount is parsed from text, and a missing or non-numeric value counts as 0.0. For
        // example, shipping "150" and export price "50" show "100.0 ฿".
        val price_thai_shipping = bill_payment.price_thai_shipping.toDoubleOrNull() ?: 0.0
        val export_price = bill_payment.export_price?.toDoubleOrNull() ?: 0.0
        var total_export_price = price_thai_shipping - export_price
        findViewById<TextView>(R.id.porex8).text = "$total_export_price ฿"
        // The colour follows the sign of `export_price` alone, not of the difference shown.
        if(export_price >= 0){
            findViewById<TextView>(R.id.porex8).setTextColor(ContextCompat.getColor(applicationContext!!, R.color.colorGreen))
        }else{
            findViewById<TextView>(R.id.porex8).setTextColor(ContextCompat.getColor(applicationContext!!, R.color.colorRed))
        }
        findViewById<TextView>(R.id.porex16).text = bill_payment.submit_remark
        findViewById<TextView>(R.id.porex16).setOnClickListener(View.OnClickListener {
            // The view is disabled while the message is shown and is re-enabled only inside the
            // `applicationContext` check.
            it.isEnabled = false
            if(applicationContext!=null) {
                Center.showMessage(this,bill_payment.submit_remark)
                it.setEnabled(true)
            }
        })
        findViewById<TextView>(R.id.porex9).text = bill_payment.export_remark
        findViewById<TextView>(R.id.porex9).text = bill_payment.export_remark
        findViewById<TextView>(R.id.porex10).text = bill_payment.export_date
        findViewById<TextView>(R.id.porex11).text = bill_payment.payment_no
        findViewById<TextView>(R.id.exStatus).text = bill_payment.status_
        findViewById<TextView>(R.id.porex12).text = bill_payment.price_shipping
        // Keeps the text before the first literal separator. A null `cancel_remark` gives null,
        // which hides the label on the next line.
        val cancel_remark_split = bill_payment.cancel_remark?.split(",ยกเลิกโดย")?.first()

        findViewById<TextView>(R.id.mCancelRemark).visibility = if (cancel_remark_split == null) View.GONE else View.VISIBLE
        if (cancel_remark_split != null) {
            findViewById<TextView>(R.id.mCancelRemark).text = "*${bill_payment.cancel_remark?.split(",ยกเลิกโดย")?.first()}"
        }

        findViewById<TextView>(R.id.exStatus).setBackgroundResource(Center.getStatus(bill_payment.status))

        // The placeholder is set first, so it stays in place when the bill has no attachment name.
        findViewById<ImageView>(R.id.mexAttachment).setImageResource(R.drawable.placeholder_image)
        // The attachment name only decides whether to load; the image itself comes from
        // `path_export_attachment`.
        if ((bill_payment.export_attachment ?: "") != "") {
            Glide.with(applicationContext!!).load(bill_payment.path_export_attachment).into(findViewById<ImageView>(R.id.mexAttachment))
        }
        findViewById<ImageView>(R.id.mexAttachment).setOnClickListener(View.OnClickListener {
            it.isEnabled = false
            if ((bill_payment.export_attachment ?: "") != "") {
                ViewerImage(bill_payment.path_export_attachment,findViewById<ImageView>(R.id.mexAttachment))
            }
            it.isEnabled = true
        })

        findViewById<Button>(R.id.mBottomAction).setText(Center.getResource(applicationContext!!,"ref_balance_list"))
        findViewById<Button>(R.id.mBottomAction).setOnClickListener(View.OnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
            // Uses the same id rule as `load`. For example, an empty `id` with `payment_id` "77"
            // sends "77".
            intent.putExtra("id", item?.run { id.ifEmpty { payment_id } } ?: "0")
            // Tags the request as an export so the balance list loads export references; the
            // request code is 99.
            putParcelableExtra(intent, "type", BalanceRefLoad.EXPORT)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        })

    }

    /**
     * Creates the adapter over the shared `list` and sets a vertical `LinearLayoutManager`.
     */
    fun setRecycle(){
        mExportDetailAdapter = ExportDetailAdapter((list), this)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mExportDetailAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
    }

    fun load() {
        // `doAsync` only builds the user payload off the main thread. The request itself is queued
        // with `enqueue`, and on Android Retrofit delivers its callbacks on the main thread, so
        // the view updates below run there.
        doAsync {
            val user = SendUser(Center.getUserIdLogin(applicationContext!!) ?: "0")
            // Falls back to id "0" when no "product" extra was passed, and to user "0" when no
            // login id is stored. A bill opened from a tracking carries only its payment_id.
            ApiInterface.client.getExportDetail(id = item?.run { id.ifEmpty { payment_id } } ?: "0", data = user).enqueue(object : Callback<ExportDetailBean> {
                override fun onResponse(call: Call<ExportDetailBean>, response: Response<ExportDetailBean>) {
                    val r = response.body()
                    // A null body or a non-2xx status is ignored without a message. A body flagged
                    // `isError` shows its message and leaves all state untouched.
                    if (r != null) {
                        if(response.isSuccessful) {
                            if (r.isError) {
                                Center.showMessage(this@ExportDetailActivity, r.message)
                            } else{
                                // On page 1 the list is cleared, so each reload replaces the rows.
                                // On a later page the last entry is removed before the new rows
                                // are appended.
                                if(page == 1) { mExportDetailAdapter.data.clear() }
                                else{ mExportDetailAdapter.data.removeAt(mExportDetailAdapter.data.size - 1) }
                                mExportDetailAdapter.data.addAll(r.tracking)
                                // Both fields are assigned before `setupView` and `updateSummary`,
                                // which read them.
                                paymentDetail = r
                                bill_payment = r.bill_payment
                                setupView()
                                updateSummary()

                                // Called after every list change, because the adapter reports no
                                // finer-grained updates.
                                mExportDetailAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ExportDetailBean>, t: Throwable) {
                   // Failures are only logged, so the screen keeps its labels and an empty list.
                   Log.e("feed_network",t.message.toString())
                }
            })
        }
    }

    /**
     * Builds the cost summary from `paymentDetail`, so it must run after a successful reply.
     */
    fun updateSummary(){
        findViewById<TextView>(R.id.mTotal).text  = Center.getResource(applicationContext!!,"total")
        findViewById<TextView>(R.id.mPriceService).text  = Center.getResource(applicationContext!!,"price_thai_storage")
        findViewById<TextView>(R.id.mPriceShipping).text  = Center.getResource(applicationContext!!,"price_thai_shipping")
        findViewById<TextView>(R.id.mDesc).text  = "(${Center.getResource(applicationContext!!,"price_shipping_remark")})"
        findViewById<TextView>(R.id.mTotalNet).text  = Center.getResource(applicationContext!!,"total_net")
        // Adds up the four summary numbers. For example, service 20, kg 100, cubic 0 and amount 30
        // give 150, shown through `Center.decimal(total,2)`.
        var total = paymentDetail.summary.service + paymentDetail.summary.price_kg + paymentDetail.summary.price_cubic + paymentDetail.summary.price_amount
        findViewById<TextView>(R.id.mTotalValue).text  = Center.decimal(total,2).toString()
        findViewById<TextView>(R.id.mPriceServiceValue).text  = paymentDetail.bill_payment.price_thai_storage
        findViewById<TextView>(R.id.mPriceShippingValue).text  = paymentDetail.bill_payment.price_thai_shipping
        // The net total is parsed from the bill's `total` text, and a non-numeric value shows as
        // 0.
        findViewById<TextView>(R.id.mTotalNetValue).text  = Center.decimal(paymentDetail.bill_payment.total.toDoubleOrNull() ?: 0.toDouble(),2).toString()

        findViewById<TextView>(R.id.mTotalValue).setOnClickListener(View.OnClickListener {
            it.isEnabled = false
            var message = ""
            // Joins the breakdown of every tracking in the reply, with blank lines between
            // entries, into one message.
            paymentDetail.tracking.forEach { item ->
                message += "\n\n${getTrackingMore(item)}\n\n            "
            }
            Center.showMessage(this,message)
            it.isEnabled = true
        })
    }

    /**
     * Builds the multi-line cost breakdown of one tracking, used both by a row tap and by the
     * total tap. A null `_item` still gives text, with every price at 0.
     */
    fun getTrackingMore(_item: Tracking?): String {
        var lines = mutableListOf<String>()
        val price_qc = _item?.price_qc?.toDoubleOrNull() ?: 0.toDouble()
        val price_else = _item?.price_else?.toDoubleOrNull() ?: 0.toDouble()
        val price_craft = _item?.price_craft?.toDoubleOrNull() ?: 0.toDouble()
        val price_repack = _item?.price_repack?.toDoubleOrNull() ?: 0.toDouble()
        val price_express = _item?.price_express?.toDoubleOrNull() ?: 0.toDouble()
        val price_cubic = _item?.price_cubic?.toDoubleOrNull() ?: 0.toDouble()

        var prices = 0.0
        // Cubic pricing wins when it is positive, and the kg price is used otherwise. For example,
        // cubic "0" and kg "35.5" give 35.5.
        if(price_cubic > 0){
            val number = _item?.price_cubic?.toDoubleOrNull()?: 0.00
            prices += number
        }else{
            val number = _item?.price_kg?.toDoubleOrNull()?: 0.00
            prices += number
        }

        // The first block is the tracking code and type, followed by any client tracking codes,
        // one per line.
        var sub = "${_item?.tracking} (${_item?.type_name ?: "-"})"
        if((_item?.tracking_client?.size ?: 0) > 0){
            sub += "\n" + _item?.tracking_client?.joinToString("\n")
        }
        lines.add(sub)
        lines.add("${Center.getResource(applicationContext!!,"price")} = ${Center.decimal(prices,2)}")
        // A missing or non-numeric price parses as 0, which passes the `>= 0` test, so each of
        // these five lines is skipped only for a negative value.
        if (price_qc >= 0) { lines.add("${Center.getResource(applicationContext!!,"qc")} = ${Center.decimal(price_qc, 2)}") }
        if (price_repack >= 0) { lines.add("${Center.getResource(applicationContext!!,"repack")} = ${Center.decimal(price_repack, 2)}") }
        if (price_express >= 0) { lines.add("${Center.getResource(applicationContext!!,"express")} = ${Center.decimal(price_express, 2)}") }
        if (price_else >= 0) { lines.add("${Center.getResource(applicationContext!!,"else")} = ${Center.decimal(price_else, 2)}") }
        if (price_craft >= 0) { lines.add("${Center.getResource(applicationContext!!,"price_craft")} = ${Center.decimal(price_craft, 2)}") }

        return lines.joinToString("\n\n")
    }

    /**
     * Caches the row's views once per inflated `list_export_payment` layout.
     */
    class ExportDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val row = itemView.findViewById<LinearLayout>(R.id.mRowTracking)
        val lotno = itemView.findViewById<TextView>(R.id.lmex1)
        val nopass = itemView.findViewById<TextView>(R.id.lmex2)
        val nonum = itemView.findViewById<TextView>(R.id.lmex3)
        val weith = itemView.findViewById<TextView>(R.id.lmex4)
        val slot = itemView.findViewById<TextView>(R.id.lmex5)
        val priceno = itemView.findViewById<TextView>(R.id.lmex6)
    }

    /**
     * Inner class, so it can reach `applicationContext` and `getTrackingMore` of the activity.
     * `data` is the activity's own list.
     */
    inner class ExportDetailAdapter (val data : MutableList<Tracking>, val context : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The view-type codes: 0 inflates a progress row, 1 inflates a tracking row.
         */
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var vh : RecyclerView.ViewHolder
            if(viewType == VIEW_ITEM) {
                vh = ExportDetailHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_export_payment, parent, false))
            }
            else {
                vh = ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false))
            }
            return vh
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * A null entry would map to the progress row; every other entry is a tracking row.
         */
        override fun getItemViewType(position: Int): Int {
            return if(data[position] != null){ VIEW_ITEM } else{  VIEW_PROG}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder){
                is ExportDetailHolder -> {
                    val item = data[position]
                    // A missing lot name shows "-" and a missing number shows "0".
                    holder.lotno.text = "${item?.lot_type_name} ${item?.lot_name ?: "-"}/${item?.no ?: "0"}"
                    holder.nopass.text = "${item?.tracking} (${item?.type_name ?: "-"})"

                    if((item?.tracking_client?.size ?: 0) > 0){
                        val sub = (item?.tracking_client?.joinToString("\n"))
                        holder.nopass.text = "${holder.nopass.text}\n" + sub
                    }

                    // Both columns are reset to the default colour first, so a reused holder does
                    // not keep the highlight from its previous row.
                    holder.weith.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.chef))
                    holder.slot.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.chef))

                    // Highlights the basis used for the price, the cubic column when the cubic
                    // price is positive and the weight column otherwise, matching the choice in
                    // `getTrackingMore`.
                    if((item?.price_cubic?.toDoubleOrNull() ?: 0.00) > 0){
                        holder.priceno.text = item?.price_cubic
                        holder.slot.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.colorSubPrimary))
                    }else{
                        holder.priceno.text = item?.price_kg
                        holder.weith.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.colorSubPrimary))
                    }

                    var width = item?.width?.toDoubleOrNull() ?: 0.0
                    var long = item?.long?.toDoubleOrNull() ?: 0.0
                    var height = item?.height?.toDoubleOrNull() ?: 0.0
                    // A missing or non-numeric amount counts as 1 piece for the `Center.calCubic`
                    // result shown in the slot column.
                    var number = item?.amount?.toIntOrNull() ?: 1
                    var cubic = Center.calCubic(width,long,height,number)

                    holder.nonum.text = item?.amount
                    holder.weith.text = item?.weight
                    holder.slot.text = cubic.toString()

                    // The checks run in order, so a `payment_id` of "-3" outranks the craft and QC
                    // flags. For example, craft "1" with QC "0" gives `colorCraft`.
                    if (item?.payment_id == "-3") {
                        holder.row.setBackgroundResource(R.color.colorClaim)
                    }else if (item?.is_craft == "1" && item?.is_qc == "1") {
                        holder.row.setBackgroundResource(R.color.colorCraftQc)
                    }else if (item?.is_craft == "1") {
                        holder.row.setBackgroundResource(R.color.colorCraft)
                    } else if (item?.is_qc == "1") {
                        holder.row.setBackgroundResource(R.color.colorQc)
                    }else {
                        holder.row.setBackgroundResource(R.color.colorWhite)
                    }

                    holder.row.setOnClickListener(View.OnClickListener {
                        it.isEnabled = false
                        // The item is read at the holder's position at click time, not the
                        // position captured at bind time, so the tap follows the current contents
                        // of the list.
                        val item = data[holder.adapterPosition]
                        if (item != null) {
                            var message = getTrackingMore(item)
                            Center.showMessage(this@ExportDetailActivity,message)
                            it.isEnabled = true
                        }
                    })
                }
                is ProgressViewHolder -> holder.progressBar.isIndeterminate = true
            }
        }
    }
}
