/*
 * Shows a paged, pull-to-refresh list of the user's shop cashback records, each with a remark that
 * is sent to the server as it is typed. onCreateView reads the localized labels and the login,
 * wires the RecyclerView and its scroll listener, and starts the first load. load asks for the
 * page held in `page` and, in the Retrofit callback, either replaces the list (page 1) or appends
 * to it after removing the trailing progress row. The scroll listener, load and refreshItems share
 * isLoading, isLastPage and page, and every load ends by running its callback so the spinner or
 * loading flag is cleared.
 */
package com.welnovo.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welnovo.android.apisend.SendRemark
import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.Shopback
import com.welnovo.android.models.ShopbackBean
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShopbackFragment : FragmentCustom() {
    private lateinit var mShopbackAdapter: ShopbackFragment.ShopbackAdapter
    /**
     * True from the moment the scroll listener asks for another page until that load's callback
     * runs; the listener reads it so that a second page is not requested meanwhile.
     */
    var isLoading = false
    /**
     * Recomputed after each successful reply: a page with other than 10 items marks the end, e.g.
     * 7 items sets it true and the listener stops asking for more.
     */
    var isLastPage = false
    var isLoadFirst = false
    private var user : UserLogin ?= null
    /**
     * One-based page number sent to the server; loadMoreItems raises it before the request, and
     * the callback lowers it again when that page did not arrive.
     */
    var page = 1
    /**
     * Sent with a "|" appended in the search request.
     */
    var search = ""
    /**
     * Both labels are filled once in onCreateView and reused for every bound row.
     */
    private var txtRemark = ""
    var cn_currency = ""

    companion object {
        /**
         * Request code of the detail screen; onActivityResult reloads only for this code with
         * RESULT_OK.
         */
        const val START_ACTIVITY_CODE = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_taobao, container, false)

        txtRemark = Center.getResource(activity!!.applicationContext, "remark_for_this_order")
        cn_currency = Center.getResource(activity!!.applicationContext, "cn_currency")
        // Kept for saveQuote, whereas load reads the login again on every call.
        user = Center.getLogin(activity!!.applicationContext)

        setRecycle(view)

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            refreshItems()
        }

        // The spinner is shown before the first load and hidden by onItemsLoadComplete when that
        // load's callback runs.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
        load{
            onItemsLoadComplete()
        }

        return view
    }

    fun setRecycle(view: View){
        // Data starts as null, so getItemCount is 0 and not even the empty cell shows until the
        // first reply arrives.
        mShopbackAdapter = ShopbackAdapter(null, context!!)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mShopbackAdapter

        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)
        // The listener reads isLastPage and isLoading through the overrides below and calls
        // loadMoreItems to fetch the next page.
        view.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : PaginationScrollListener(view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                page++
                mShopbackAdapter.data?.add(null)
                mShopbackAdapter.notifyItemInserted(mShopbackAdapter.data!!.size - 1)

                // The callback runs on success, server error and network failure alike, so
                // isLoading is always cleared. A page that did not come still has its progress
                // row last: the row goes and the page is asked for again on the next scroll.
                load{
                    isLoading = false
                    if (page > 1 && mShopbackAdapter.dropLoadingRow(mShopbackAdapter.data)) page--
                }
            }
        })
    }

    fun setSwipe(isRefreshing: Boolean){
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = isRefreshing
    }

    fun refreshItems(){
        // With page 1, load replaces the whole list instead of appending, and isLastPage is set
        // again from the reply.
        page = 1
        load{
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete(){
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    /**
     * The request is built in a doAsync background block; Retrofit's enqueue then runs the
     * callbacks on Android's main thread, where the adapter is changed.
     */
    fun load(callback : () -> Unit) {
        doAsync {

            val login = Center.getLogin(activity!!.applicationContext)
            val username = login?.username ?: ""
            val password = login?.password ?: ""

            val send = SendSearchWithAuth("$search|", page.toString(), username, password)
            val call = ApiInterface.client.getShopback(data = send)
            call.enqueue(object : Callback<ShopbackBean> {
                override fun onResponse(call: Call<ShopbackBean>, response: Response<ShopbackBean>) {
                    val body = response.body()
                    // A reply with no body or a non-2xx status leaves the list as it is; only the
                    // callback runs.
                    if(body != null && response.isSuccessful) {
                        if (body.isError) {
                            // A server-reported error shows its message and keeps the current
                            // rows.
                            activity?.let { Center.showMessage(it, body.message) }
                        } else {
                            // On page 1 or with no list yet, a fresh list drops all old rows;
                            // otherwise the last entry, the progress row added by loadMoreItems,
                            // is removed before the new items are added.
                            if (mShopbackAdapter.data == null || page == 1) {
                                mShopbackAdapter.data = mutableListOf()
                                mShopbackAdapter.data!!.clear()
                            } else {
                                if (mShopbackAdapter.data!!.size > 0) {
                                    mShopbackAdapter.data!!.removeAt(mShopbackAdapter.data!!.size - 1)
                                }
                            }

                            // A full page of 10 leaves paging open, e.g. 10 items gives false and
                            // 3 items gives true.
                            isLastPage = body.obj.size != 10
                            mShopbackAdapter.data!!.addAll(body.obj)
                            mShopbackAdapter.notifyDataSetChanged()
                        }
                        callback()
                    }else{
                        callback()
                    }
                }
                override fun onFailure(call: Call<ShopbackBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }
            })
        }
    }

    /**
     * A return from the detail screen with RESULT_OK reloads from page 1, so edits made there show
     * up in the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * remarkWatcher stays on the holder so that the next bind can detach the previous listener.
     */
    class ShopbackHolder(v: View) : RecyclerView.ViewHolder(v){
        val card: CardView = v.findViewById(R.id.mCard)
        val no: TextView = v.findViewById(R.id.mNo)
        val date: TextView = v.findViewById(R.id.mDate)
        val cash: TextView = v.findViewById(R.id.mCash)
        val yuan: TextView = v.findViewById(R.id.mYuan)
        val remark: TextView = v.findViewById(R.id.mRemark)
        val remark_value: EditText = v.findViewById(R.id.mRemarkValue)
        val detail: LinearLayout = v.findViewById(R.id.mDetail)
        var remarkWatcher: TextWatcher? = null
    }
    /**
     * Inner class, so it can reach txtRemark, cn_currency, user and the fragment's
     * startActivityForResult. In data, null means nothing loaded yet, an empty list means loaded
     * with no rows (one empty cell), and a null entry is the progress row.
     */
    inner class ShopbackAdapter(var data: MutableList<Shopback?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0
        private val VIEW_EMPTY = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if(viewType == VIEW_ITEM){
                viewHolder = ShopbackHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_taobao, parent, false))
            }else if(viewType == VIEW_PROG){
                viewHolder = ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false))
            }else{
                viewHolder = EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false))
            }

            return viewHolder
        }

        /**
         * For data [a, b, null], positions 0 and 1 give VIEW_ITEM and position 2 gives VIEW_PROG;
         * for an empty list, the single position 0 gives VIEW_EMPTY.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                data == null || data!!.size == 0 -> VIEW_EMPTY
                data!!.get(position) != null -> VIEW_ITEM
                else -> VIEW_PROG
            }
        }

        /**
         * Null gives 0, an empty list gives 1 for the empty cell, and otherwise the size, with the
         * progress row counted.
         */
        override fun getItemCount(): Int {
            if (data == null)
                return 0
            return if(data!!.size == 0) 1 else data!!.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null)
                return
            when(holder) {
                is ShopbackHolder -> {
                    val shopback = data!![position]
                    holder.no.text = shopback?.shop_cashback_no ?: ""
                    holder.date.text = (shopback?.create_date ?: "-") + " " +(shopback?.create_time ?: "")
                    holder.remark.text = txtRemark
                    // The listener of the holder's earlier bind goes first, so the text set here
                    // sends nothing and each keystroke sends one save.
                    holder.remark_value.removeTextChangedListener(holder.remarkWatcher)
                    holder.remark_value.setText(shopback?.remark ?: "")
                    holder.cash.text = "$cn_currency ${shopback?.total ?: ""}"

                    // A new watcher is made on each bind; it looks up the item at
                    // holder.adapterPosition when the text changes, so it follows the row's
                    // current place, and it writes the remark into the model so that a later bind
                    // shows the typed text.
                    holder.remarkWatcher = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {

                            val shopback = data!![holder.adapterPosition]
                            shopback?.remark = s.toString()

                            saveQuote(shopback?.id ?: "", shopback?.remark ?: "")
                        }
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }
                    }
                    holder.remark_value.addTextChangedListener(holder.remarkWatcher)


                    //set detail begin
                    var ll = LinearLayout(context)
                    holder.detail.removeAllViews()
                    var index = 0
                    (shopback?.detail ?: listOf()).forEach {
                        if(ll.childCount >= 4){
                            ll = LinearLayout(context)
                        }
                        val txtPrice = TextView(context)
                        val imageStatus = ImageView(context)

                        val llparams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        ll.layoutParams = llparams
                        ll.orientation = LinearLayout.HORIZONTAL
                        ll.gravity = Gravity.CENTER

                        val priceparams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        val iconparams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // LayoutParams margins are in pixels, not density-independent units.
                        iconparams.marginEnd = 12
                        priceparams.marginEnd = 8
                        txtPrice.layoutParams = priceparams
                        imageStatus.layoutParams = iconparams

                        ll.addView(txtPrice)
                        ll.addView(imageStatus)

                        txtPrice.text = "${cn_currency} ${it.price}"
                        // The status "2" shows the check icon, "-1" shows the cancel icon, and any
                        // other value, null included, shows the loading icon.
                        when(it.status){
                            "2" -> {
                                imageStatus.setImageResource(R.drawable.check_mark_black_outline)
                            }
                            "-1" -> {
                                imageStatus.setImageResource(R.drawable.cancel)
                            }else -> {
                                imageStatus.setImageResource(R.drawable.loading_process)
                            }
                        }
                        // A row is added to holder.detail when it becomes full or when the last
                        // item is placed, so a half-filled final row is kept and no row is added
                        // twice. With 5 items, the rows hold 2, 2 and 1 pairs, added at indexes 1,
                        // 3 and 4.
                        if(ll.childCount < 4){
                            if(index == (shopback?.detail?.size ?: 0) - 1){
                                holder.detail.addView(ll)
                            }
                        }else{
                            holder.detail.addView(ll)
                        }
                        index++
                    }
                    //set detail end


                    holder.card.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            v.isEnabled = false

                            val intent = Intent(activity!!.applicationContext, ShopbackDetailActivity::class.java)
                            // Passes the item captured at bind time.
                            intent.putExtra("product", shopback)
                            startActivityForResult(intent, START_ACTIVITY_CODE)

                            v.isEnabled = true
                        }
                    })
                }
                is ProgressViewHolder -> {
                    // The progress row shows an indeterminate spinner while the next page loads.
                    holder.progressBar.isIndeterminate = true
                }
                is EmptyHolder -> {
                    // The empty cell offers a shortcut to create a shop cashback.
                    holder.layout.setBackgroundResource(R.color.colorSubWhite)
                    holder.image.setImageResource(R.drawable.empty_shopcashback)
                    holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                    holder.action.text = Center.getResource(activity!!.applicationContext, "shop_cashback")
                    holder.action.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val intent = Intent(activity!!.applicationContext, ShopbackCreateActivity::class.java)
                            // Started with code 99, which onActivityResult does not match, so
                            // returning from this screen does not reload the list.
                            startActivityForResult(intent,99)
                        }
                    })
                }
            }
        }
        /**
         * Sends one remark-save request per call, which means one per keystroke through the
         * watcher, with the login read in onCreateView. A server-reported error shows its message,
         * and a network failure does nothing.
         */
        fun saveQuote(id: String, remark: String) {
            doAsync {
                uiThread {
                    val username = user?.username ?: ""
                    val password = user?.password ?: ""

                    val send = SendRemark(username, password, remark, id)
                    val call = ApiInterface.client.saveShopbackRemark(data = send)
                    call.enqueue(object : Callback<ResponseBean> {
                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            val data = response.body()

                            if(data != null && response.isSuccessful) {
                                if(data.isError){
                                    activity?.let { Center.showMessage(it, data.message) }
                                }
                            }
                        }
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {

                        }
                    })
                }
            }
        }
    }
}
