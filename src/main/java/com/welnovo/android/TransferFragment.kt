/*
 * Shows a paged list of transfers for the logged-in user in a RecyclerView, filtered by a search
 * text and the type tab from the fragment arguments. load sends the current page in the
 * background; on reply it replaces the list for page 1 or appends to it for later pages.
 * Swipe-to-refresh resets page to 1, and the scroll listener adds a null loading row and asks for
 * the next page, sharing page, isLoading and isLastPage with load. The adapter draws a null entry
 * as a progress row and an empty list as one placeholder row.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Transfer
import com.welnovo.android.models.TransferBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferFragment : FragmentCustom() {

    companion object {
        /**
         * Request code for the detail screen; onActivityResult reloads the list only for this code
         * together with RESULT_OK.
         */
        const val START_ACTIVITY_CODE = 0
    }

    private lateinit var mTransferAdapter           : TransferAdapter
    private var type                                : TypeTab? = null
    /**
     * 1-based page number sent with each request; refreshItems sets it back to 1 and loadMoreItems
     * raises it before loading.
     */
    var page                                        = 1
    var isLoading                                   = false
    /**
     * Set from each successful reply and read by the scroll listener, which stops asking for more
     * pages while it is true.
     */
    var isLastPage                                  = false
    /**
     * Only when this is true does onCreateView start the first load; otherwise the adapter's list
     * stays null until a refresh.
     */
    var isLoadFirst                                 = false
    /**
     * Label for the approval date, read once in onCreateView and reused by every bound row.
     */
    private var txtApproveDate                      = ""
    /**
     * Joined to the tab value with a bar before sending: search "abc" with value "3" gives
     * "abc|3", and an empty search with the fallback tab gives "|-2".
     */
    var search                                      = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_transfer, container, false)
        // Without a "type" argument the fallback tab with value "-2" is used; arguments itself
        // must be non-null or this throws.
        type = arguments!!.getParcelable("type") ?: TypeTab("ทั้งหมด", "-2")
        txtApproveDate = Center.getResource(activity!!.applicationContext, "approved_date")
        // Must run before any load, because the reply handler writes to the lateinit
        // mTransferAdapter.
        setRecycle(v)

        v.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(this::refreshItems)

        if (isLoadFirst) {
            // The spinner is shown by hand because setting isRefreshing does not fire the refresh
            // listener; onItemsLoadComplete hides it once the reply or failure arrives.
            v.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
            load(::onItemsLoadComplete)
        }

        return v
    }

    fun setRecycle(v : View) {
        // Starts with null data, so getItemCount is 0 and not even the empty placeholder shows
        // before the first reply.
        mTransferAdapter = TransferAdapter(null, context!!)
        v.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mTransferAdapter
        v.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)
        v.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : PaginationScrollListener(v.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                isLoading = true
                page += 1
                // The null entry is drawn as a progress row, and the reply for this page removes
                // the last entry before appending its items.
                mTransferAdapter.data?.add(null)
                mTransferAdapter.notifyItemInserted(mTransferAdapter.data!!.size - 1)

                load {
                    // Clearing isLoading lets the scroll listener ask for the next page again. A
                    // page that did not come still has its loading row last: the row goes and the
                    // page is asked for again on the next scroll.
                    isLoading = false
                    if (page > 1 && mTransferAdapter.dropLoadingRow(mTransferAdapter.data)) page -= 1
                }
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })
    }

    /**
     * Shows or hides the refresh spinner, doing nothing once the fragment's view is gone.
     */
    fun setSwipe(isRefreshing : Boolean) {
        if (view != null)
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null)
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = isRefreshing
    }

    /**
     * Only the page is reset here; the old rows stay until the reply replaces them, and isLastPage
     * is recomputed from that reply.
     */
    fun refreshItems() {
        page = 1
        load(::onItemsLoadComplete)
    }

    /**
     * The fragment's view is null after it is destroyed, so a reply arriving late must check it
     * before touching the spinner.
     */
    fun onItemsLoadComplete() {
        if (view != null)
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container) != null)
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
    }

    /**
     * Calls callback once for each failure or reply, whether the reply is an error, unsuccessful
     * or good, so the spinner and isLoading are always reset.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            val fields = SendSearch("$search|${type?.value ?: ""}", page.toString())
            // The user id falls back to "0" when none is stored.
            ApiInterface.getClient().getTransfers(user = Center.getUserIdLogin(activity!!.applicationContext) ?: "0", data = fields).enqueue(object : Callback<TransferBean> {

                override fun onFailure(call: Call<TransferBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<TransferBean>, response: Response<TransferBean>) {
                    val result = response.body()
                    if (result != null && response.isSuccessful) {
                        if (result.isError)
                            activity?.let { Center.showMessage(it, result.message) }
                        else {
                            // For later pages the last entry is the loading row added by
                            // loadMoreItems and is dropped before appending; page 1, or a null
                            // list, starts a fresh list instead.
                            if (mTransferAdapter.data != null && page != 1) {
                                if (mTransferAdapter.data!!.size > 0)
                                    mTransferAdapter.data!!.removeAt(mTransferAdapter.data!!.size - 1)
                            } else {
                                mTransferAdapter.data = ArrayList()
                                mTransferAdapter.data?.clear()
                            }
                            // A full page is taken to be 10 items: a page of 10 keeps paging open,
                            // while a page of 7, or of 0, marks the last page.
                            isLastPage = result.obj.size != 10
                            mTransferAdapter.data!!.addAll(result.obj)
                            // The whole list is redrawn because page 1 replaces every row and
                            // later pages both remove and add.
                            mTransferAdapter.notifyDataSetChanged()
                        }
                        callback()
                        return
                    }
                    callback()
                }
            })
        }
    }

    inner class TransferAdapter(var data: MutableList<Transfer?>?, val context : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var VIEW_PROG   = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        override fun getItemViewType(position: Int): Int {
            // A null or empty list reports the empty type for any position; otherwise a null entry
            // is the progress row and any other entry a transfer row.
            return if (data == null || data?.size == 0) VIEW_EMPTY
                else if (data!![position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int {
            // Null gives no rows, while an empty list gives one row so the placeholder can show; a
            // first page with 0 items therefore shows one placeholder row.
            return if (data == null) 0 else if (data!!.size == 0) 1 else data!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when {
                viewType == VIEW_ITEM -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_transfer, parent, false)
                    TransferHolder(itemView)
                }
                viewType == VIEW_PROG -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                    ProgressViewHolder(itemView)
                }
                else -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                    EmptyHolder(itemView)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null) return

            if (holder is TransferHolder) {
                val transfer = data!![position]

                holder.no.text            = transfer?.transfer_no ?: ""
                holder.date.text          = "${transfer?.create_date ?: "-"} ${transfer?.create_time ?: ""}"
                holder.remark.text        = transfer?.acc_name ?: ""

                // The placeholder is set first because holders are reused; without it, a row with
                // no upload would keep the image of the row bound before it.
                holder.attachment.setImageResource(R.drawable.placeholder_image)
                if ((transfer?.approved_upload ?: "") != "") Glide.with(activity!!.applicationContext).load(transfer?.path_approved_upload).into(holder.attachment)

                holder.attachment.setOnClickListener {
                    // The view is disabled while the viewer call runs and enabled again right
                    // after it returns.
                    it.isEnabled = false
                    if ((transfer?.approved_upload ?: "") != "") ViewerImage(transfer?.path_approved_upload, it)
                    it.isEnabled = true
                }

                holder.status.text        = transfer?.status_
                // The status background is only set when the entry is non-null; status_ supplies
                // the text shown.
                if (transfer != null) holder.status.setBackgroundResource(Center.getStatus(transfer.status))
                holder.approve.text       = "$txtApproveDate : ${transfer?.approved_date ?: "-"} ${transfer?.approved_time ?: ""}"

                holder.total.text         = "${Center.getResource(activity!!.applicationContext, "cn_currency")} ${transfer?.total}"

                holder.card.setOnClickListener {
                    it.isEnabled = false
                    val intent = Intent(activity!!.applicationContext, TransferDetailActivity::class.java)
                    intent.putExtra("product", transfer)
                    // Using START_ACTIVITY_CODE ties this screen to the reload in
                    // onActivityResult.
                    startActivityForResult(intent, START_ACTIVITY_CODE)
                    it.isEnabled = true
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_transfer)
                holder.text.text      = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text    = Center.getResource(activity!!.applicationContext, "transfer")
                holder.action.setOnClickListener {
                    holder.action.isEnabled = false
                    // Request code 99 differs from START_ACTIVITY_CODE, so onActivityResult does
                    // not reload the list when this screen returns.
                    startActivityForResult(Intent(activity!!.applicationContext, TransferCreateActivity::class.java), 99)
                    holder.action.isEnabled = true
                }
            }
        }

    }

    /**
     * Looks up each row view once when the holder is created, so binding only has to set values.
     */
    class TransferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card            : CardView = itemView.findViewById(R.id.mCard)
        val no              : TextView = itemView.findViewById(R.id.mNo)
        val date            : TextView = itemView.findViewById(R.id.mDate)
        val attachment      : ImageView = itemView.findViewById(R.id.mAttachment)
        val approve         : TextView = itemView.findViewById(R.id.mApprove)
        val total           : TextView = itemView.findViewById(R.id.mTotal)
        val status          : TextView = itemView.findViewById(R.id.mStatus)
        val remark          : TextView = itemView.findViewById(R.id.mRemark)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The reload happens before super, and super is called for every request code.
        if (requestCode == START_ACTIVITY_CODE) if (resultCode == Activity.RESULT_OK) refreshItems()
        super.onActivityResult(requestCode, resultCode, data)
    }

}
