/*
 * Shows a paged, pull-to-refresh list of exports for the type given in the fragment arguments,
 * fetched from the server by search text, type id and page. load builds the request on a
 * background thread and enqueues it. A good response either replaces the adapter's list (page 1,
 * or no list yet) or removes the trailing progress row and appends the new page. The scroll
 * listener adds a null progress row and asks for the next page, while a swipe resets to page 1;
 * page, isLoading and isLastPage are shared between the listener and load. The adapter shows one
 * empty row for an empty list, a spinner row for each null entry, and an export card otherwise.
 */
package com.welnovo.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Export
import com.welnovo.android.models.ExportBean
import com.welnovo.android.models.ExportType
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExportFragment : FragmentCustom() {
    private lateinit var type : ExportType
    /**
     * One-based page sent with each request; the scroll listener raises it before asking, and
     * refreshItems sets it back to 1.
     */
    var page = 1
    var search = ""
    private lateinit var mExportAdapter: ExportAdapter
    /**
     * Set only by loadMoreItems and cleared in its callback, so the scroll listener asks for one
     * page at a time.
     */
    var isLoading = false
    /**
     * Set by load from the size of the last page received; once true, the scroll listener asks for
     * no more pages.
     */
    var isLastPage = false
    private var txtReamin = ""
    /**
     * When true at view creation, the first page loads at once with the spinner showing; otherwise
     * the first fetch waits for a swipe or an outside call to refreshItems.
     */
    var isLoadFirst = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_export, container, false)

        // arguments!! throws if the fragment has no arguments; a missing "type" entry falls back
        // to a default type whose id is "-2".
        type = arguments!!.getParcelable("type") ?: ExportType("ทั้งหมด", "-2")
        txtReamin = Center.getResource(activity!!.applicationContext, "remain")

        // Must run before any load, because load and its callbacks read the lateinit
        // mExportAdapter.
        setRecycle(view)

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            refreshItems()
        }

        if (isLoadFirst) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
            load { onItemsLoadComplete() }
        }

        return view
    }

    fun setRecycle(view: View) {
        // The list starts as null, so getItemCount is 0 and not even the empty row shows until a
        // response assigns a list.
        mExportAdapter = ExportAdapter(null, context!!)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mExportAdapter
        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)

        // paginate
        view.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object :
            PaginationScrollListener((view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager)) {

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                page++
                mExportAdapter.data?.add(null)
                mExportAdapter.notifyItemInserted(mExportAdapter.data!!.size-1)
                // Clearing isLoading lets the scroll listener ask for the next page. load calls
                // this on failure too, so paging cannot stay blocked; a page that did not come
                // leaves its progress row, which goes, and that page is asked for again.
                load {
                    isLoading = false
                    if (mExportAdapter.dropLoadingRow(mExportAdapter.data)) page--
                }
            }
        })

    }

    /**
     * view is null once the fragment's view is destroyed, so the spinner is touched only while the
     * layout still exists.
     */
    fun setSwipe(isRefreshing: Boolean) {
        if (view != null && view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = isRefreshing
        }
    }

    fun refreshItems() {
        page = 1
        load { onItemsLoadComplete() }
    }

    /**
     * Same guard as setSwipe, since a network callback can arrive after the view has gone.
     */
    fun onItemsLoadComplete() {
        if (view != null && view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        }
    }

    /**
     * callback runs on every outcome: network failure, missing body or non-success status,
     * server-reported error, and success. Retrofit's enqueue on Android delivers these results on
     * the main thread.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            // Search text and type id are joined with "|" into one field; for example, search
            // "abc", type id "5" and page 2 send "abc|5" and "2".
            val send = SendSearch("$search|${type.id}", page.toString())
            // With no logged-in user id, "0" is sent.
            val userId = Center.getUserIdLogin(activity!!.applicationContext) ?: "0"

            val service = ApiInterface.getClient().getExport(user = userId, data = send)
            service.enqueue(object : Callback<ExportBean> {
                override fun onFailure(call: Call<ExportBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<ExportBean>, response: Response<ExportBean>) {
                    val data = response.body()
                    if (data != null && response.isSuccessful) {
                        // A server-reported error shows its message only if the fragment is still
                        // attached to an activity, and leaves the list unchanged.
                        if (data.isError)
                            activity?.let { Center.showMessage(it, data.message) }
                        else {
                            // For page 2 and later, the last entry is the null progress row added
                            // by loadMoreItems, and it is removed before the new items go in. Page
                            // 1, or a list that is still null, gets a fresh list instead, so a
                            // refresh drops all earlier pages.
                            if (mExportAdapter.data != null && page != 1) {
                                if (mExportAdapter.data!!.size > 0)
                                    mExportAdapter.data!!.removeAt(mExportAdapter.data!!.size - 1)
                            }
                            else mExportAdapter.data = arrayListOf<Export?>().apply { clear() }

                            // Ten items mean more may follow; 7 or 0 mean the end. A total that is
                            // an exact multiple of 10 costs one extra request that returns 0
                            // items.
                            isLastPage = data.obj.size != 10
                            mExportAdapter.data!!.addAll(data.obj)
                            // A full rebind covers both cases: one row removed and rows appended,
                            // or the whole list replaced.
                            mExportAdapter.notifyDataSetChanged()
                        }
                        callback()
                    } else callback()
                }
            })
        }
    }

    /**
     * Inner, so rows can reach the fragment's activity and startActivityForResult. Entries in data
     * are exports, or null for a progress row.
     */
    inner class ExportAdapter(var data: MutableList<Export?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        /**
         * Used for an empty list, and as the fallback when data is null, although getItemCount
         * then reports no rows at all.
         */
        private val VIEW_EMPTY = -1

        override fun getItemCount(): Int {
            // For example, null gives 0 rows, an empty list gives 1 placeholder row, and 10
            // exports plus a progress row give 11.
            return data?.run { if (size == 0) 1 else size } ?: 0
        }

        /**
         * For an empty list, position 0 maps to VIEW_EMPTY without indexing into the list.
         */
        override fun getItemViewType(position: Int): Int {
            return data?.run {
                if (size != 0) {
                    if (get(position) != null) VIEW_ITEM
                    else VIEW_PROG
                } else VIEW_EMPTY
            } ?: VIEW_EMPTY
        }

        /**
         * Any view type other than item or progress gets the empty layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_export, parent, false)
                ExportHolder(v)
            } else if (viewType == VIEW_PROG) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                EmptyHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null) return
            if (holder is ExportHolder) {
                val export = data!![position]
                holder.date.text = export?.create_date
                holder.namesent.text = export?.sender_type_
                holder.number.text = export?.payment_no
                holder.no.text = export?.price_shipping
                // Holders are recycled, so the placeholder is set first and would otherwise keep
                // an earlier row's image when this export has no attachment.
                holder.imex.setImageResource(R.drawable.placeholder_image)
                if ((export?.export_attachment ?: "") != "")
                    Glide.with(activity!!.applicationContext).load(export?.path_export_attachment).into(holder.imex)

                holder.datedo.text = export?.export_date
                holder.Typeproduct.text = export?.ship_name
                holder.time.text = export?.create_time

                holder.status.text = export?.status_

                holder.imex.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        v.isEnabled = false
                        // ViewerImage is called with the attachment path and the tapped view only
                        // when an attachment name is set.
                        if ((export?.export_attachment ?: "") != "")
                            ViewerImage(export?.path_export_attachment, v)

                        v.isEnabled = true
                    }
                })



                // Branch order decides the label. is_receive_myself true wins even when
                // is_destination is false. Only is_destination false shows an amount with
                // currency, and true, null or a null export all fall to the destination label.
                when {
                    export?.is_receive_myself == true -> {
                        holder.export_price.text = Center.getResource(activity!!.applicationContext, "export_price_in_thai_zero")
                        holder.pricesent.text = ""
                    }
                    export?.is_destination == false -> {
                        holder.export_price.text = Center.getResource(activity!!.applicationContext, "export_price_in_thai")
                        // export is smart-cast to non-null here, since is_destination == false
                        // cannot hold for a null export.
                        holder.pricesent.text = "${export.export_price} ${Center.getResource(activity!!.applicationContext, "thai_currency")}"
                    }
                    else -> {
                        holder.export_price.text = Center.getResource(activity!!.applicationContext, "shipping_destination")
                        holder.pricesent.text = ""
                    }
                }

                // Opens the detail screen with this export as the "product" extra, under request
                // code START_ACTIVITY_CODE.
                holder.card.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val intent = Intent(activity!!.applicationContext, ExportDetailActivity::class.java)
                        intent.putExtra("product", export)
                        startActivityForResult(intent, START_ACTIVITY_CODE)
                    }

                })

                // The status colour is set only when status is present, mapped to a background by
                // Center.getStatus.
                export?.status?.let {
                    holder.status.setBackgroundResource(Center.getStatus(it))
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_export)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "goto_cart_for_order")
                // From the empty list, the action opens CartActivity with request code 99.
                holder.action.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val intent = Intent(activity!!.applicationContext, CartActivity::class.java)
                        startActivityForResult(intent, 99)
                    }
                })
            }
        }
    }


    /**
     * Looks up each row view once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class ExportHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card = itemView.findViewById<CardView>(R.id.mCard)
        val export_price: TextView = itemView.findViewById(R.id.x3)

        val date: TextView = itemView.findViewById(R.id.mexdate)
        val time: TextView = itemView.findViewById(R.id.mextime)
        val Typeproduct: TextView = itemView.findViewById(R.id.mexType)
        val status: TextView = itemView.findViewById(R.id.mexStatus)
        val no: TextView = itemView.findViewById(R.id.mex2)
        val namesent: TextView = itemView.findViewById(R.id.mex1)
        val imex: ImageView = itemView.findViewById(R.id.mexAttachment)
        val number = itemView.findViewById<TextView>(R.id.mexnumber)
        val pricesent = itemView.findViewById<TextView>(R.id.mex3)
        val datedo = itemView.findViewById<TextView>(R.id.mex4)

    }

    companion object {
        /**
         * Request code for opening the export detail screen from a card tap.
         */
        const val START_ACTIVITY_CODE = 0
    }
}
