/*
 * Shows a paged, searchable list of goods-confirmation records loaded from the server, with
 * pull-to-refresh and a load-more row at the bottom. The fragment holds the paging state (page,
 * isLoading, isLastPage), which both the scroll listener and load read and write. GoodAdapter
 * keeps the rows in a nullable list in which a null entry stands for the progress row. load sends
 * the search text, tab value, page and stored login in one request; on success it either replaces
 * the list (page 1) or swaps the trailing progress row for the new page. Both the failure and the
 * response paths end by running the caller's callback.
 */
package com.welnovo.android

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
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Good
import com.welnovo.android.models.Goodbean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GoodFragment : FragmentCustom() {

    private lateinit var mGoodAdapter: GoodAdapter
    /**
     * onCreateView starts the first load itself only when this is true beforehand; otherwise data
     * stays null and the list shows no rows until a pull-to-refresh.
     */
    var isLoadFirst = false
    /**
     * loadMoreItems sets this and its load callback clears it; it reaches PaginationScrollListener
     * through isLoading() while a page is in flight.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * This is the 1-based page sent to the server as a string. Page 1 makes a successful response
     * replace the list, and any higher page appends to it.
     */
    var page = 1
    private lateinit var type : TypeTab
    private var  txtReamin = ""
    /**
     * This is joined with the tab value as "search|value" in every request. For example, "abc" on
     * a tab whose value is "5" sends "abc|5", and an empty search sends "|5".
     */
    var search = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        var view: View = inflater.inflate(R.layout.fragment_good, container, false)
        // arguments!! throws if the fragment has no bundle; a bundle without "type" falls back to
        // a default tab whose value is "-2".
        type = arguments!!.getParcelable("type")?: TypeTab("ทั้งหมด","-2")
        txtReamin = Center.getResource(activity!!.applicationContext,"remain")
        setRecycle(view)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { refreshItems()})
        if(isLoadFirst){
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
            load { onItemsLoadComplete() }
        }
        return view
    }
    fun setRecycle(view:View){
        // The adapter starts with null data, so the list shows zero rows rather than the
        // empty-state row until the first successful load.
        mGoodAdapter = GoodAdapter(null,context!!)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mGoodAdapter
        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : PaginationScrollListener(view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager) {

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                // The page is raised before the request so that load asks for the next one; for
                // example, 1 becomes 2 and "2" is sent.
                page += 1
                // a null entry shows the progress row until the next page arrives
                mGoodAdapter.data?.add(null)
                mGoodAdapter.notifyItemInserted(mGoodAdapter.data!!.size - 1)
                // A page that did not come (network failure, server error) still has its progress
                // row last: the row goes and the page is asked for again on the next scroll.
                load{
                    isLoading = false
                    if (page > 1 && mGoodAdapter.dropLoadingRow(mGoodAdapter.data)) page -= 1
                }
            }
        })
    }

    fun refreshItems(){
        // Resetting to 1 makes load's success path rebuild the whole list instead of appending to
        // it.
        page = 1
        load{
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete(){
        // view is null once the fragment's view is gone, so a late response skips this update
        // instead of failing.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }
    fun load(callback:() -> Unit)
    {
        // The stored login is read on a background thread. enqueue then hands the call to
        // Retrofit, whose callbacks run on the Android main thread, where the adapter is changed.
        doAsync {
            val login =  Center.getLogin(activity!!.applicationContext)
            // Without a stored login, the request carries an empty username and password.
            ApiInterface.getClient().getgoodsconfirm(data = SendSearchWithAuth(this@GoodFragment.search + "|" + type.value,page.toString(),login?.username ?: "",login?.password ?: "")).enqueue(
                object : Callback<Goodbean> {
                    override fun onFailure(call: Call<Goodbean>, t: Throwable) {
                        // The callback runs on failure too, so the refresh spinner stops and
                        // loadMoreItems can take back its progress row.
                        callback()
                        Log.e("feed_network" , t.message.toString())
                    }
                    override fun onResponse(call: Call<Goodbean>, response: Response<Goodbean>) {
                        response.body().let {
                            // A null body or an unsuccessful status leaves the list untouched and
                            // only runs the callback.
                            if(it != null && response.isSuccessful){
                                if(it!!.isError){
                                    // A server-flagged error shows its message if the fragment
                                    // still has an activity, and the list stays as it was.
                                    activity?.let { a -> Center.showMessage(a, it!!.message) }
                                }else{
                                    // drop the trailing progress row before appending the next page
                                    if(mGoodAdapter.data != null  && page != 1){
                                        if(mGoodAdapter.data!!.size > 0){
                                            mGoodAdapter.data!!.removeAt(mGoodAdapter.data!!.size -1)
                                        }
                                    }else{
                                        // Page 1, or a list not yet created, starts a fresh list,
                                        // so a refresh discards every earlier page.
                                        mGoodAdapter.data = ArrayList()
                                        mGoodAdapter.data!!.clear()
                                    }
                                    mGoodAdapter.data!!.addAll(it!!.obj)
                                    mGoodAdapter.notifyDataSetChanged()
                                }
                                callback()
                            }else{
                                callback()
                            }
                        }
                    }

                }
            )

        }
    }

    /**
     * Maps data to three row kinds: a null or empty list gives VIEW_EMPTY, a null entry gives
     * VIEW_PROG, and any other entry gives VIEW_ITEM.
     */
    inner class GoodAdapter(var data: MutableList<Good?>?,  val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            private var VIEW_PROG = 0
            private val VIEW_ITEM = 1
            private val VIEW_EMPTY = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // With null data, getItemCount is 0, so this only guards a bind that arrives before
            // the first load.
            if (data == null) return
            if (holder is GoodHolder) {
                var good: Good? = data!!.get(position)
                holder.date.text = good?.mod_date
                holder.goodsconfirmNo.text = good?.goodsconfirm_no
                holder.tracking.text = good?.tracking
                holder.lot.text = good?.lot_id
                // The placeholder is set first because holders are reused; a record with no image
                // would otherwise keep the previous row's picture.
                holder.image.setImageResource(R.drawable.placeholder_image)
                if (good?.image?.size ?: 0 > 0) {
                    val options = RequestOptions()
                        .fitCenter()
                        .override(200, 200)
                    // Only the first image is loaded, scaled to fit within 200 by 200 pixels.
                    Glide.with(activity!!.applicationContext)
                        .asBitmap()
                        .apply(options)
                        .load(good?.image!![0]?.path_image)
                        .into(holder.image)
                }
                holder.image.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The view stays disabled only while ViewerImage is called from this
                        // handler.
                        view.isEnabled = false
                        if (good?.image?.size ?: 0 > 0)
                            ViewerImage(good?.image!![0]?.path_image, view)
                        view.isEnabled = true
                    }
                })
                holder.no.text = good?.no
                holder.approvedDate.text = good?.approved_date?:"-"
                holder.card.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        var intent = Intent(activity!!.applicationContext, GoodDetailActivity::class.java)
                        intent.putExtra("product", good as Parcelable?)
                        // The detail screen starts with request code START_ACTIVITY_CODE, carrying
                        // the record as a Parcelable under "product".
                        startActivityForResult(intent,START_ACTIVITY_CODE)
                    }
                })
                holder.status.text = good?.status_txt
                good?.status?.let {
                    // Center.getStatus picks the badge background from the status code, and this
                    // happens only when a status is present.
                    holder.status.setBackgroundResource(Center.getStatus(it))
                }

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                // The empty-state row shows the "no_data" text and a button that opens the cart.
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_point)
                holder.text.text = Center.getResource(activity!!.applicationContext,"no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext,"goto_cart_for_order")
                holder.action.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        val intent = Intent(activity!!.applicationContext,CartActivity::class.java)
                        // The cart is started with request code 99, which is distinct from
                        // START_ACTIVITY_CODE.
                        startActivityForResult(intent,99)
                    }
                })
            }

        }

        override fun getItemViewType(position: Int): Int {
            if (data == null) return VIEW_EMPTY
            // An empty list still reports one row, so position 0 becomes the empty-state row
            // instead of being looked up in data.
            if (data!!.size == 0) return VIEW_EMPTY
            return if (data!!.get(position) != null) VIEW_ITEM else VIEW_PROG
        }
        override fun getItemCount(): Int {
            if (data == null) return 0
            // For example, null gives 0 rows, an empty list gives 1 empty-state row, and three
            // records plus a progress entry give 4.
            return if (data!!.size == 0) 1 else data!!.size
        }
        /**
         * Any view type other than VIEW_ITEM and VIEW_PROG, including VIEW_EMPTY (-1), falls
         * through to the empty-state layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vh: RecyclerView.ViewHolder
            if (viewType == VIEW_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_good, parent, false)
                vh = GoodHolder(v)
            } else if (viewType == VIEW_PROG) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                vh = ProgressViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                vh = EmptyHolder(v)
            }
            return vh
        }
    }

    /**
     * Looks up the views of one list_good row once so that binding only sets their content.
     */
    class GoodHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val date = itemView.findViewById<TextView>(R.id.gdate)
        val goodsconfirmNo = itemView.findViewById<TextView>(R.id.pass)
        val tracking = itemView.findViewById<TextView>(R.id.gm1)
        val lot = itemView.findViewById<TextView>(R.id.gm2)
        val no = itemView.findViewById<TextView>(R.id.gm3)
        val approvedDate = itemView.findViewById<TextView>(R.id.gm4)
        val status = itemView.findViewById<TextView>(R.id.gStatus)
        var card = itemView.findViewById<CardView>(R.id.mCard)
        val image = itemView.findViewById<ImageView>(R.id.gAttachment)
    }

    companion object {
        /**
         * This is the request code used when the detail screen is opened from a row's card.
         */
        const val START_ACTIVITY_CODE:Int = 0
    }

}
