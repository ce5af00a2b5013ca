/*
 * Shows the user's refills in a paged RecyclerView with swipe-to-refresh, fetching each page
 * through ApiInterface. onCreateView reads the tab type, builds the adapter and, when isLoadFirst
 * is set, loads page 1 straight away. Scrolling near the end appends a progress row and requests
 * the next page. A swipe, or an OK result from a started screen, resets page to 1 and reloads.
 * load, the pagination listener and the adapter all share page, isLastPage, isLoading and the
 * adapter's data list, and each of them changes that list directly.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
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
import com.welnovo.android.models.Refill
import com.welnovo.android.models.RefillBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_refill.view.*

import org.jetbrains.anko.doAsync

class RefillFragment : FragmentCustom() {

    private lateinit var type: TypeTab
    /**
     * Search text sent ahead of the type value in every request.
     */
    var search = ""
    /**
     * One-based page number, read by load when the request is built, so it must be set before load
     * is called.
     */
    var page = 1
    /**
     * When true, onCreateView shows the spinner and requests page 1 at once; otherwise nothing
     * loads until a swipe or refreshItems.
     */
    var isLoadFirst = false
    /**
     * Optional hook run on the background thread at the start of every load, before the request is
     * built.
     */
    var loadcash: (() -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mView = inflater.inflate(R.layout.fragment_refill, container, false)

        // A missing "type" argument falls back to a tab whose value is "-2"; the arguments bundle
        // itself must be present.
        type = arguments!!.getParcelable("type") ?: TypeTab("ทั้งหมด", "-2")
        setRecycle(mView)
        //Swipe
        mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            .setOnRefreshListener(object :
                SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() = refreshItems()
            })
        //Load Complete
        if (isLoadFirst) {
            mView.swipe_container.isRefreshing = true
            load {
                onItemsLoadComplete()
            }
        }

        return mView
    }

    fun setRecycle(mView: View) {
        // Data starts null, so getItemCount returns 0 and not even the empty-state row shows until
        // the first successful response.
        mRefillAdapter = RefillAdapter(null, context!!)
        mView.mRecyclerView.adapter = mRefillAdapter
        mView.mRecyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext)

        // set Scroll
        mView.mRecyclerView.addOnScrollListener(
            object : PaginationScrollListener(
                mView.mRecyclerView.layoutManager as LinearLayoutManager) {
                override fun isLastPage(): Boolean = isLastPage

                override fun isLoading(): Boolean = isLoading

                override fun loadMoreItems() {
                    // The listener checks isLoading through isLoading(), so further scrolling
                    // cannot start a second page while this one is in flight.
                    isLoading = true
                    page++
                    mRefillAdapter.data?.add(null)
                    // The null entry is shown as the progress row; on success, load removes the
                    // last element before appending, because page is no longer 1.
                    mRefillAdapter.notifyItemInserted(mRefillAdapter.data!!.size - 1)

                    load {
                        // Runs after failure as well as after any response, so isLoading never
                        // stays stuck at true.
                        isLoading = false
                        // A page that failed to load still ends with its progress row: it is
                        // dropped and the page stepped back, so the next scroll asks for it again.
                        if (mRefillAdapter.dropLoadingRow(mRefillAdapter.data)) page--
                    }
                }
            }
        )
    }

    fun setSwipe(isRefreshing: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = isRefreshing
    }

    fun refreshItems() {
        // With page back at 1, a successful load clears the list rather than removing its last
        // element.
        page = 1
        load {
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete() {
        // Stop refresh animation
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    /**
     * callback is invoked once the request ends, whether it fails, returns an error flag or
     * returns no body.
     */
    fun load(callback: () -> Unit) {

        doAsync {

            loadcash?.invoke()

            // For example, search "abc", type value "-2" and page 3 send data "abc|-2" and page
            // "3".
            val sendSearch = SendSearch(search+"|"+type.value, "$page")

            // Runs on the background thread and needs the fragment to be attached; with no
            // logged-in id, "0" is sent.
            val userId = Center.getUserIdLogin(activity!!) ?: "0"
            // The first parameter of getRefills keeps its default value
            ApiInterface.getClient().getRefills(user = userId, data = sendSearch).enqueue(object: retrofit2.Callback<RefillBean> {

                override fun onFailure(call: retrofit2.Call<RefillBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(
                    call: retrofit2.Call<RefillBean>,
                    response: retrofit2.Response<RefillBean>
                ) {

                    val res = response.body()
                    // A non-successful status or a missing body leaves the list unchanged, but the
                    // callback below still runs.
                    if (res != null && response.isSuccessful) {

                        if (res.isError) {
                            activity?.let { Center.showMessage(it, res.message) }
                        } else {
                            // On page 2 or later the trailing element is the progress row from
                            // loadMoreItems and is removed; on page 1, or with no data yet, the
                            // list is created or emptied.
                            if (mRefillAdapter.data != null && page!=1
                                && mRefillAdapter.data!!.size > 0) {
                                mRefillAdapter.data!!.removeAt(mRefillAdapter.data!!.size-1)

                            } else {
                                if(mRefillAdapter.data == null) mRefillAdapter.data = arrayListOf()
                                else mRefillAdapter.data!!.clear()
                            }
                            // Ten items is treated as a full page, so 7 items marks the end; a
                            // full final page is only marked as the end once the next request
                            // returns fewer.
                            isLastPage = res.obj.size != 10
                            mRefillAdapter.data!!.addAll(res.obj)
                            // A full refresh is used because the list may have been cleared and
                            // refilled, not only appended to.
                            mRefillAdapter.notifyDataSetChanged()
                        }

                    }

                    callback.invoke()
                }
            })
        }
    }

    /**
     * Inner so that binding can reach the fragment's activity and startActivityForResult.
     */
    inner class RefillAdapter (var data: ArrayList<Refill?>?, val context: Context):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        /**
         * An empty list has one row, and it gets VIEW_EMPTY; a null entry is the pagination
         * progress row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (data == null || data!!.size == 0) VIEW_EMPTY
            else if (data!![position] == null) VIEW_PROG
            else VIEW_ITEM
        }

        override fun getItemCount(): Int {
            if (data == null) return 0

            // A non-null but empty list shows a single empty-state row; a null list shows nothing.
            return if(data!!.size ==0) 1
            else data!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if (viewType == VIEW_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_refill, parent, false)
                RefillHolder(v)

            } else if(viewType == VIEW_PROG) {
                ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false))

            }else {
                EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(data == null) return

            if (holder is RefillHolder) {

                val refill = data!![position]

                holder.no.text = refill?.no
                holder.status.setBackgroundResource(Center.getStatus(refill?.status ?: ""))
                holder.status.text = refill?.status_txt

                Glide.with(activity!!.applicationContext)
                    .load(refill?.pathattachment).into(holder.attachment)

                holder.amount.text = "${refill?.amount} ฿"
                holder.createdate.text = "${refill?.date_txt} ${refill?.date_time ?: null}"

                holder.attachment.setOnClickListener {

                    // adapterPosition is -1 for a detached holder and can be stale after the list
                    // changes, so it is checked against the current size.
                    if(holder.adapterPosition<0 || holder.adapterPosition >= (data?.size ?: 0) ) return@setOnClickListener

                    val p = data!![holder.adapterPosition]

                    it.isEnabled = false
                    ViewerImage(p?.pathattachment, it)
                    it.isEnabled = true
                }

                holder.card.setOnClickListener {

                    if(holder.adapterPosition<0 || holder.adapterPosition >= (data?.size ?: 0) ) return@setOnClickListener

                    val p = data!![holder.adapterPosition]

                    it.isEnabled = false

                    val mIntent = Intent(activity!!.applicationContext, RefillDetailActivity::class.java)
                    // The refill is passed as the Parcelable extra "item"; the result comes back
                    // through onActivityResult.
                    mIntent.putExtra("item", p as Parcelable? )
                    startActivityForResult(mIntent,START_ACTIVITY_REQUEST_CODE)

                    it.isEnabled = true
                }


            } else if(holder is ProgressViewHolder) {
                holder.progressBar?.isIndeterminate = true

            } else if(holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorBackgroundGray)
                holder.image.setImageResource(R.drawable.empty_refill)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "goto_refill")

                // Uses the same request code as the detail screen, so an OK result from the create
                // screen reloads too.
                holder.action.setOnClickListener {
                    it.isEnabled = false

                    val mIntent = Intent(activity!!.applicationContext, RefillCreateActivity::class.java)
                    startActivityForResult(mIntent,START_ACTIVITY_REQUEST_CODE)

                    it.isEnabled = true
                }
            }
        }

    }

    class RefillHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.mCard)
        val no: TextView = itemView.findViewById(R.id.mNo)
        val attachment: ImageView = itemView.findViewById(R.id.mAttachment)
        val status: TextView = itemView.findViewById(R.id.mStatus)
        val amount: TextView = itemView.findViewById(R.id.mAmount)
        val createdate: TextView = itemView.findViewById(R.id.mCreateDate)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == START_ACTIVITY_REQUEST_CODE) {
            // Any OK result under this code reloads from page 1, and that reload's callback stops
            // the refresh spinner.
            if (resultCode == Activity.RESULT_OK) refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0

    }

    /**
     * Assigned in setRecycle, which onCreateView calls before any load or scroll can reach it.
     */
    private lateinit var mRefillAdapter: RefillAdapter

    /**
     * Read by the pagination listener and set by load from the size of each page received.
     */
    var isLastPage = false
    var isLoading = false

}
