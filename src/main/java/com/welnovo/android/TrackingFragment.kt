/*
 * Shows a paged, pull-to-refresh list of the logged-in user's trackings, filtered by search text
 * and a tab value, and opens other screens from each row. onCreateView reads the text labels,
 * builds the list through setRecycle and may start the first load. refreshItems, the scroll
 * listener and onActivityResult all go through load. load sends the current page, search and tab
 * value, and its response handler replaces or extends the adapter's list depending on page, so
 * page must be set before load is called. The adapter shows a null list as no rows, an empty list
 * as one empty-state row, a null entry as a progress row and any other entry as a tracking card.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Export
import com.welnovo.android.models.Tracking
import com.welnovo.android.models.TrackingBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import java.util.ArrayList

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrackingFragment : FragmentCustom() {
    /**
     * 1-based page number; 1 makes the next response replace the list, and any higher value
     * appends to it.
     */
    var page: Int = 1
    private var txtApproveDate: String = ""
    var search: String = ""
    /**
     * Read by the pagination listener; while either flag is true, scrolling asks for no further
     * page.
     */
    var isLoading = false
    var isLastPage = false
    var priceByKg: String = ""
    var priceByCubic: String = ""
    var thaiCurrency: String = ""
    var thai: String = ""
    var invoice: String = ""
    lateinit var mTrackingAdapter: TrackingAdapter
    lateinit var type: TypeTab
    /**
     * Starts false; only when it is true does onCreateView start the first load itself, with the
     * refresh spinner showing.
     */
    var isLoadFirst: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_alipay, container, false)
        val arguments: Bundle = arguments!!
        // arguments!! throws if the fragment has no arguments. Without a "type" entry, it falls
        // back to a tab whose value "-2" is sent after the "|" in the search string.
        type = arguments.getParcelable<TypeTab>("type") ?: TypeTab("ทั้งหมด", "-2")
        // Labels are fetched once here and reused as text prefixes by every bound row in
        // onBindViewHolder.
        txtApproveDate = Center.getResource(activity!!.applicationContext, "approved_date")
        priceByKg = Center.getResource(activity!!.applicationContext, "price_by_kg")
        priceByCubic = Center.getResource(activity!!.applicationContext, "price_by_cubic")
        thaiCurrency = Center.getResource(activity!!.applicationContext, "thai_currency")
        thai = Center.getResource(activity!!.applicationContext, "date_thai")
        invoice = Center.getResource(activity!!.applicationContext, "invoice")
        setRecycle(view)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
                .setOnRefreshListener {
                    refreshItems()
                }
        if(isLoadFirst){
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
            load(){
                onItemsLoadComplete()
            }
        }
        return view
    }
    fun setRecycle(view: View){
        // The adapter starts with null data, so getItemCount gives 0 rows until the first
        // successful response sets a list.
        mTrackingAdapter = TrackingAdapter(null, context!!)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mTrackingAdapter
        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : PaginationScrollListener(view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return this@TrackingFragment.isLastPage
            }
            override fun isLoading(): Boolean {
                return this@TrackingFragment.isLoading
            }
            override fun loadMoreItems() {
                // isLoading is set before page is raised so the listener cannot start a second
                // request while this one is in flight.
                isLoading = true
                page += 1
                // The null entry is rendered as a progress row by getItemViewType. load removes it
                // when the next page arrives; when it does not, the row goes here and that page is
                // asked for again on the next scroll.
                mTrackingAdapter.data?.add(null)
                mTrackingAdapter.notifyItemInserted(mTrackingAdapter.data!!.size - 1)
                load(){
                    isLoading = false
                    if (mTrackingAdapter.dropLoadingRow(mTrackingAdapter.data)) page -= 1
                }
            }
        })
    }
    /**
     * Checks for a view and a swipe container first, so a call made when the fragment has no view
     * does nothing.
     */
    fun setSwipe(refreshing: Boolean){
        if (view !== null)
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container) !== null)
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = refreshing
    }
    fun refreshItems() {
        // Resetting to page 1 makes load's response handler swap in a fresh list, so earlier pages
        // are dropped.
        page = 1
        load(){
            onItemsLoadComplete()
        }
    }
    fun onItemsLoadComplete() {
        // The load callback can arrive after the fragment's view is gone, hence the null checks
        // before touching the spinner.
        if (view !== null)
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container) !== null)
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
    }
    fun load(callback: () -> Unit){
        doAsync {
            // Search and tab value are joined with "|": search "abc" with tab value "5" sends
            // "abc|5", and an empty search sends "|5". The page goes as a string.
            val sendSearch = SendSearch(search + "|" + type.value, page.toString())
            // "0" is sent as the user id when no logged-in id is found.
            val userID = Center.getUserIdLogin(activity!!.applicationContext) ?: "0"
            val service = ApiInterface.Factory.getClient().getTrackings(user = userID, data = sendSearch)
            service.enqueue(object : Callback<TrackingBean> {
                override fun onResponse(call: Call<TrackingBean>, response: Response<TrackingBean>) {
                    response.body()?.let {
                        if (response.isSuccessful) {
                            // An error flag in a successful body leaves the list untouched and
                            // only shows the server message, if an activity is still attached.
                            if (it.isError) {
                                activity?.let { activity -> Center.showMessage(activity, it.message) }
                            } else {
                                // On later pages, the last entry is the null progress row that
                                // loadMoreItems added, so it is removed before the new items are
                                // appended.
                                if (mTrackingAdapter.data != null && page != 1) {
                                    if (mTrackingAdapter.data!!.size > 0)
                                        mTrackingAdapter.data?.removeAt(mTrackingAdapter.data!!.size - 1)
                                } else {
                                    // Page 1, or no list yet, starts a new list, so the results
                                    // replace everything shown.
                                    mTrackingAdapter.data = ArrayList()
                                    mTrackingAdapter.data?.clear()
                                }
                                // Ten items per page means more may follow. A page of 7, or any
                                // count other than 10, marks the last page and stops further
                                // scroll loads.
                                isLastPage = if (it.obj.size == 10) false else true
                                mTrackingAdapter.data!!.addAll(it.obj)
                                mTrackingAdapter.notifyDataSetChanged()
                            }
                            // The callback runs once on every path: error body, success,
                            // unsuccessful response, null body (through the elvis branch) and
                            // network failure.
                            callback()
                        } else {
                            callback()
                        }
                    }?: callback()
                }
                override fun onFailure(call: Call<TrackingBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }
            })
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only START_ACTIVITY_CODE, used when a card opens an existing tracking, refreshes on
        // RESULT_OK. Screens opened with code 99 do not.
        if(requestCode == START_ACTIVITY_CODE && resultCode == Activity.RESULT_OK){
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Inner class so it can read the fragment's labels and call the fragment's
     * startActivityForResult.
     */
    inner class TrackingAdapter(var data: ArrayList<Tracking?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TrackingHolder) {
                val product = this.data!![position]
                holder.codep.text = product?.tracking
                // A missing ship value falls back to "0" when choosing the status background.
                holder.status.setBackgroundResource(Center.getShipping(product?.ship?: "0"))
                holder.status.text = product?.lot_type_name
                holder.nobuy.text = product?.order
                holder.noin.text = product?.order_no
                holder.h.text = product?.height
                holder.long.text = product?.long
                holder.slas.text = product?.lot_id
                holder.no.text = product?.no
                holder.ano.text = product?.amount
                holder.width.text = product?.width
                holder.remem.text = product?.quote
                holder.Type.text = product?.protype_name ?: "-"
                holder.note.text = product?.remark
                holder.wood.visibility = if (product?.is_craft == "1") View.VISIBLE else View.GONE
                holder.pro.visibility = if (product?.is_qc == "1") View.VISIBLE else View.GONE
                // Missing or unparsable prices count as 0.0. A cubic price wins over a kg price:
                // price_cubic "120" with price_kg "30" shows the cubic label, then 120.0, then the
                // currency label.
                val priceCubic = (product?.price_cubic?.toDoubleOrNull() ?: 0.0)
                val priceKg = (product?.price_kg?.toDoubleOrNull() ?: 0.0)
                // Holders are recycled, so these fields are cleared first; otherwise a row with no
                // price, date or invoice would keep text from an earlier row.
                holder.price.text = ""
                holder.thai.text = ""
                holder.bill_pay.text = ""
                if (priceCubic != 0.0)
                    holder.price.text = "$priceByCubic $priceCubic $thaiCurrency"
                else if (priceKg != 0.0)
                    holder.price.text = "$priceByKg $priceKg $thaiCurrency"

                // "00/00/0000" is treated as no date, leaving the field blank.
                if (product?.date_thai != null && product.date_thai != "00/00/0000")
                    holder.thai.text = "$thai ${product.date_thai}"
                if (product?.date_thai != null && product.date_thai != "00/00/0000")
                    holder.thai.text = "$thai ${product.date_thai}"
                // The invoice text appears for any payment_id except null, "0" and "-2"; the click
                // handler below also skips "-3", so such a row shows the invoice text but does
                // nothing when tapped.
                if (product?.payment_id != null && product.payment_id != "0" && product.payment_id != "-2")
                    holder.bill_pay.text = "$invoice ${product.payment_no}"
                holder.bill_pay.setOnClickListener {
                    if (product?.payment_id != null && product.payment_id != "-3" && product.payment_id != "-2" && product.payment_id != "0")
                        startActivityForResult(Intent(activity!!.applicationContext, ExportDetailActivity::class.java).apply {
                            // Only payment_id is filled in the Export passed on; every other field
                            // is empty, 0.0 or false. Code 99 means returning does not refresh the
                            // list.
                            putExtra("product", Export("", "", "", "", "", "", "",
                                    "", "", "", "", product.payment_id, "", "",
                                    "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "",
                                    "", "", "", "", "", 0.0, false,
                                    false))
                        }, 99)
                }
                holder.card.setOnClickListener {
                    // Opened with START_ACTIVITY_CODE, so a RESULT_OK return reloads the list from
                    // page 1.
                    startActivityForResult(Intent(activity!!.applicationContext, TrackingCreateActivity::class.java).apply {
                        putExtra("product", product)
                    }, START_ACTIVITY_CODE)
                }
            } else if (holder is ProgressViewHolder) {
                // Progress rows come from the null entry that loadMoreItems appends while the next
                // page is loading.
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_taobao)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "tracking_new")
                holder.action.setOnClickListener {
                    holder.action.isEnabled = false
                    // Uses request code 99, so creating a tracking from the empty state does not
                    // refresh on return. "is" opens it as a new one, as the add button does.
                    startActivityForResult(Intent(activity!!.applicationContext, TrackingCreateActivity::class.java).putExtra("is", true), 99)
                    holder.action.isEnabled = true
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder: RecyclerView.ViewHolder? = null
            val inflater = LayoutInflater.from(parent.context)
            // Any view type other than item or progress, in practice VIEW_EMPTY, gets the
            // empty-state layout.
            if (viewType == VIEW_ITEM) {
                val rcv = inflater.inflate(R.layout.list_tracking, parent, false)
                holder = TrackingHolder(rcv)
            } else if (viewType == VIEW_PROG) {
                val rcv = inflater.inflate(R.layout.progressbar, parent, false)
                holder = ProgressViewHolder(rcv)
            }else {
                val rcv = inflater.inflate(R.layout.list_empty, parent, false)
                holder = EmptyHolder(rcv)
            }
            return holder!!
        }

        override fun getItemViewType(position: Int): Int {
            // For data [a, b, null] the types are item, item, progress. An empty list reports
            // VIEW_EMPTY for the single row that getItemCount gives it.
            return if(data == null || data?.size == 0) VIEW_EMPTY else if(data!![position] != null) VIEW_ITEM else VIEW_PROG
        }
        override fun getItemCount(): Int {
            // A null list gives 0 rows, an empty list gives 1 row for the empty state, and
            // otherwise every entry, including a trailing progress placeholder, is a row.
            if(data == null)
                return 0
            else
                return if(data?.size == 0)
                    1
                else
                    data!!.size
        }
    }
    /**
     * Looks up the list_tracking views once per holder so onBindViewHolder can set them on each
     * bind without repeated lookups.
     */
    class TrackingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById<View>(R.id.mCard) as CardView
        val codep: TextView = itemView.findViewById<View>(R.id.track18) as TextView
        val wood: TextView = itemView.findViewById<View>(R.id.Ptee1) as TextView
        val pro: TextView = itemView.findViewById<View>(R.id.Ptee2) as TextView
        val nobuy: TextView = itemView.findViewById<View>(R.id.track3) as TextView
        val noin: TextView = itemView.findViewById<View>(R.id.track5) as TextView
        val h: TextView = itemView.findViewById<View>(R.id.track15) as TextView
        val long: TextView = itemView.findViewById<View>(R.id.track14) as TextView
        val width: TextView = itemView.findViewById<View>(R.id.track7) as TextView
        val remem: TextView = itemView.findViewById<View>(R.id.track9) as TextView
        val ano: TextView = itemView.findViewById<View>(R.id.track27) as TextView
        val note: TextView = itemView.findViewById<View>(R.id.track11) as TextView
        val status: TextView = itemView.findViewById<View>(R.id.statusper) as TextView
        val slas: TextView = itemView.findViewById<View>(R.id.track19) as TextView
        val no: TextView = itemView.findViewById<View>(R.id.track21) as TextView
        val Type: TextView = itemView.findViewById<View>(R.id.track82) as TextView
        val price: TextView = itemView.findViewById<View>(R.id.price) as TextView
        val bill_pay: TextView = itemView.findViewById<View>(R.id.bill_pay) as TextView
        val thai: TextView = itemView.findViewById<View>(R.id.thai) as TextView
    }
    companion object{
        /**
         * Request code that marks a return from opening an existing tracking and triggers
         * refreshItems in onActivityResult.
         */
        const val START_ACTIVITY_CODE = 0
    }
}
