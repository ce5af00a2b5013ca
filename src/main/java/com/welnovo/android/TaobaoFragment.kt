/*
 * Shows a paged list of Taobao orders fetched from the server, with pull-to-refresh, scroll
 * paging, an editable remark per order and icons for each order's detail entries. onCreateView
 * builds the adapter through setRecycle and starts the first load. Swipe refresh resets page to 1
 * and loads again, while the scroll listener raises page and appends a null progress row before
 * loading. load sends the search and page with the stored login, then either replaces the list on
 * page 1 or swaps the progress row for the new items on later pages. isLoading and isLastPage are
 * shared between load's callbacks and the scroll listener, which reads them to decide whether to
 * ask for more.
 */
package com.welnovo.android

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
import com.welnovo.android.models.Taobao
import com.welnovo.android.models.TaobaoBean
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaobaoFragment : FragmentCustom() {

    private lateinit var mTaobaoAdapter: TaobaoAdapter

    /**
     * Label shown above each remark field, read in onCreateView and set on every bound row.
     */
    private var txtRemark = ""
    /**
     * Currency text put before every detail price, followed by a space and the price as sent by
     * the server.
     */
    var cn_currency = ""
    /**
     * 1-based page sent with each request. loadMoreItems raises it and refreshItems resets it.
     * load reads it again when the response arrives to choose between replacing the list and
     * appending to it.
     */
    var page = 1
    /**
     * Search text; load sends it with "|" appended.
     */
    var search = ""
    /**
     * Login captured once in onCreateView and used by saveQuote, whereas load reads the login
     * afresh on every request.
     */
    private var user: UserLogin? = null

    /**
     * True from loadMoreItems until its load callback runs, so the scroll listener does not start
     * a second page meanwhile.
     */
    var isLoading = false
    /**
     * Set by load after each successful page; while it is true the scroll listener asks for no
     * more pages.
     */
    var isLastPage = false
    var isLoadFirst = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_taobao, container, false)

        txtRemark = Center.getResource(activity!!.applicationContext, "remark_for_this_order")
        cn_currency = Center.getResource(activity!!.applicationContext, "cn_currency")
        user = Center.getLogin(activity!!.applicationContext)

        setRecycle(view)

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener { refreshItems() }

        // The spinner is turned on by hand for the first load, since setting it this way does not
        // fire the refresh listener; onItemsLoadComplete hides it when load calls back.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true

        load(::onItemsLoadComplete)

        return view
    }

    /**
     * Holds the views of one order row. onBindViewHolder fills them and keeps the remark watcher
     * here, so a recycled row stops saving to the order it showed before.
     */
    class TaobaoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.mCard)
        val no: TextView = itemView.findViewById(R.id.mNo)
        val date: TextView = itemView.findViewById(R.id.mDate)
        val cash: TextView = itemView.findViewById(R.id.mCash)
        val yuan: TextView = itemView.findViewById(R.id.mYuan)
        val remark: TextView = itemView.findViewById(R.id.mRemark)
        val remark_value: EditText = itemView.findViewById(R.id.mRemarkValue)
        val detail: LinearLayout = itemView.findViewById(R.id.mDetail)
        // The remark watcher of the item bound now, removed before the row is bound again.
        var watcher: TextWatcher? = null

    }

    fun setRecycle(view: View) {

        // Starts with null data, so getItemCount is 0 and nothing, not even the empty view, shows
        // until the first response.
        mTaobaoAdapter = TaobaoAdapter(null, context!!)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mTaobaoAdapter
        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)

        view.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object: PaginationScrollListener(view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager) {

            override fun isLastPage() : Boolean{ return isLastPage }
            override fun isLoading() : Boolean{ return isLoading }

            // Asks for the next page. For example, with pages 1 and 2 shown, it sets page to 3 and
            // grows the list by one progress row before the request starts.
            override fun loadMoreItems() {

                isLoading = true
                page++

                with(mTaobaoAdapter) {

                    // A null entry shows the progress row until the next page arrives
                    data?.add(null)
                    notifyItemInserted(data!!.size - 1)

                }

                // A page that did not come still has its progress row last: the row goes and the
                // page is asked for again on the next scroll.
                load{
                    isLoading = false
                    // For example, a failed request for page 3 leaves page at 2, so the next
                    // scroll asks for 3 again.
                    if (page > 1 && mTaobaoAdapter.dropLoadingRow(mTaobaoAdapter.data)) page--
                }

            }
        })

    }

    fun setSwipe(isRefreshing: Boolean) {
        // Uses the nullable fragment view, so a call made after the view is gone does nothing.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = isRefreshing
    }

    fun refreshItems() {
        // Page 1 makes load build a new list, dropping any later pages already shown; isLastPage
        // is then recomputed from the page-1 response.
        page = 1
        load{ onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    fun load(callback: () -> Unit) {

        doAsync {

            // The login is read on a background thread. The request is only enqueued, and Retrofit
            // delivers its callbacks on the Android main thread, where the adapter is changed.
            val login = Center.getLogin(activity!!.applicationContext)
            val username = login?.username ?: ""
            val password = login?.password ?: ""
            // The page number goes as a string, for example "3".
            val param = SendSearchWithAuth(search + "|", page.toString(), username, password)
            ApiInterface.Factory.getClient().getTaobao(data = param).enqueue(object : Callback<TaobaoBean> {
                // On failure the list stays as it is; for a next-page load, the trailing progress
                // row is left for the callback to remove.
                override fun onFailure(call: Call<TaobaoBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<TaobaoBean>, response: Response<TaobaoBean>) {
                    // The callback runs after a failure, a non-successful or empty response, the
                    // server's error flag, or success, so isLoading and the spinner are reset on
                    // each of these paths.
                    if (response.body() != null && response.isSuccessful) {
                        // A server error shows its message and leaves the list and isLastPage
                        // untouched. A next-page progress row is then removed only by the
                        // callback.
                        if (response.body()?.isError!!) {
                            activity?.let { Center.showMessage(it, response.body()?.message ?: "") }
                        } else {

                            with(mTaobaoAdapter) {

                                if (data == null || page == 1) {
                                    data = ArrayList()
                                    data?.clear()
                                } else {
                                    // Drop the progress placeholder added by loadMoreItems
                                    if (data!!.size > 0) {
                                        data?.removeAt(data!!.size - 1)
                                    }
                                }

                                // A page with fewer than 10 items is the last one
                                isLastPage = (response.body()?.obj!!.size != 10)
                                data?.addAll(response.body()?.obj!!)

                                // The whole list is redrawn, including the slot where the progress
                                // row was.
                                notifyDataSetChanged()
                            }

                        }
                        callback()
                    }
                    else {
                        callback()
                    }
                }
            })

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK from a screen started with START_ACTIVITY_CODE reloads the list.
        if (requestCode == START_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Adapter over a nullable list. Null means nothing is loaded yet, an empty list means one
     * empty-state row, and a null entry inside the list is the progress row.
     */
    inner class TaobaoAdapter(var data: MutableList<Taobao?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_EMPTY = -1
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1

        override fun getItemViewType(position: Int): Int {

            return when {
                // Checked first, since an empty list has no entry at position 0 to look at.
                data == null || data!!.size == 0 -> {
                    return VIEW_EMPTY
                }
                data!![position] != null -> {
                    return VIEW_ITEM
                }
                else -> {
                    return VIEW_PROG
                }
            }
        }

        override fun getItemCount(): Int {
            return when {
                data == null -> 0
                // An empty list still counts one row, so the empty view with its create action can
                // appear.
                data!!.size == 0 -> 1
                else -> data!!.size
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vh: RecyclerView.ViewHolder

            when {
                viewType == VIEW_ITEM -> {
                    val v: View = LayoutInflater.from(parent.context).inflate(R.layout.list_taobao, parent, false)
                    vh = TaobaoHolder(v)
                }

                viewType == VIEW_PROG -> {
                    val v: View = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                    vh = ProgressViewHolder(v)
                }

                else -> {
                    val v: View = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                    vh = EmptyHolder(v)
                }
            }

            return vh
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (data == null) return

            if (holder is TaobaoHolder) {

                val taobao = data!![position]

                with(holder) {

                    no.text = taobao?.taobao_no ?: ""
                    date.text = (taobao?.create_date ?: "-") + " " + (taobao?.create_time ?: "")
                    remark.text = txtRemark
                    // The old watcher comes off before setText; otherwise filling the field would
                    // fire it and send a save for this row.
                    remark_value.removeTextChangedListener(watcher)
                    remark_value.setText(taobao?.remark ?: "")
                    cash.text = taobao?.usecash ?: ""
                    yuan.text = taobao?.usecash_cn ?: ""

                    remark_value.addTextChangedListener(
                            object : TextWatcher {
                                override fun afterTextChanged(s: Editable?) {
                                    // adapterPosition is read at edit time, so the item changed is
                                    // the one the row shows now, not the one it held when bound.
                                    val item = data!![holder.adapterPosition]
                                    item?.remark = s.toString()
                                    // Every change to the text, each keystroke included, sends its
                                    // own save request carrying the whole current remark.
                                    saveQuote(item?.id ?: "", item?.remark ?: "")
                                }

                                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                                }

                                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                }
                            }.also { watcher = it }
                    )

                    // Each LinearLayout takes two amount/icon pairs, four children, and is added
                    // to detail once full or at the last entry. For example, with 3 entries,
                    // entries 0 and 1 fill a row added at index 1, and entry 2 starts a new row
                    // added because it is last.
                    var layout = LinearLayout(context)
                    // Cleared first because a recycled holder still has the previous order's rows.
                    detail.removeAllViews()

                    // Detail entries are laid out in rows of two price/status pairs
                    taobao?.detail?.forEachIndexed { index, taobaoDetail ->

                        if (layout.childCount >= 4) {
                            layout = LinearLayout(context)
                        }

                        val amount = TextView(context)
                        val status = ImageView(context)

                        layout.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)

                        layout.orientation = LinearLayout.HORIZONTAL
                        layout.gravity = Gravity.CENTER

                        amount.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            // These margins are in pixels, not dp.
                            marginEnd = 8
                        }

                        status.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            marginEnd = 12
                        }

                        amount.text = cn_currency + " " + taobaoDetail.price

                        // Status "2" shows the check mark, "-1" the cancel icon and any other
                        // value the in-progress icon.
                        when (taobaoDetail.status) {
                            "2" -> {
                                status.setImageResource(R.drawable.check_mark_black_outline)
                            }
                            "-1" -> {
                                status.setImageResource(R.drawable.cancel)
                            }
                            else -> {
                                status.setImageResource(R.drawable.loading_process)
                            }
                        }

                        layout.addView(amount)
                        layout.addView(status)

                        if (layout.childCount < 4) {

                            if (index == taobao?.detail?.size!! - 1) {
                                detail.addView(layout)
                            }

                        } else {
                            detail.addView(layout)
                        }

                    }

                    this.card.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {

                            v.isEnabled = false

                            val intent = Intent(context.let { activity!!.applicationContext },
                                    TaobaoDetailActivity::class.java)

                            // The order object bound to this row is passed as the "product" extra.
                            intent.putExtra("product", taobao)

                            startActivityForResult(intent, START_ACTIVITY_CODE)

                            v.isEnabled = true

                        }
                    })

                }

            } else if (holder is ProgressViewHolder) {

                // This row stands for the null entry that loadMoreItems appends.
                holder.progressBar.isIndeterminate = true

            } else if (holder is EmptyHolder) {

                with(holder) {

                    layout.setBackgroundResource(R.color.colorSubWhite)
                    image.setImageResource(R.drawable.empty_shopcashback)
                    text.text = Center.getResource(activity!!.applicationContext, "no_data")
                    action.text = Center.getResource(activity!!.applicationContext, "taobao")

                    action.setOnClickListener {
                        val intent = Intent(context.let { activity!!.applicationContext },
                                TaobaoCreateActivity::class.java)
                        // Request code 99 is not START_ACTIVITY_CODE, so returning from the create
                        // screen does not trigger onActivityResult's refresh.
                        startActivityForResult(intent, 99)
                    }
                }
            }
        }

        /**
         * Saves one remark for one order id using the login read in onCreateView. A server error
         * flag shows its message, while network failures are dropped without notice. The request
         * is built inside uiThread and then enqueued, which keeps the network call itself off the
         * main thread.
         */
        fun saveQuote(id: String, remark: String) {

            doAsync {

                uiThread {

                    val sendRemark = SendRemark(user?.username ?: "", user?.password ?: "", remark, id)
                    ApiInterface.Factory.getClient().saveTaobaoRemark(data = sendRemark).enqueue(object : Callback<ResponseBean> {
                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            if (response.body() != null && response.isSuccessful) {
                                if (response.body()?.isError!!) {
                                    activity?.let { Center.showMessage(it, response.body()?.message ?: "") }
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

    companion object {
        /**
         * Request code for the detail screen, which onActivityResult checks before refreshing.
         */
        const val START_ACTIVITY_CODE = 0
    }
}
