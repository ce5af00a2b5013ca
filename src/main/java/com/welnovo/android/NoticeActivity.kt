/*
 * Shows a paged list of notices from the server, with pull-to-refresh, scroll-driven loading of
 * further pages and an empty-state row. onCreate builds the list and its adapter, then calls
 * refreshItems. loadData runs on a background thread, sends the stored login and the current page,
 * and either replaces the adapter's data (page 1) or appends to it (later pages). Three fields are
 * shared by the scroll listener, the refresh path and the network callback: page, isLoading and
 * isLastPage. The adapter must exist before any load starts.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Notice
import com.welnovo.android.models.NoticeBean
import com.welnovo.android.apisend.SendLoginPage
import com.welnovo.android.network.ApiInterface

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_notice.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoticeActivity : AppCompatActivityCustom() {

    /**
     * Created in setRecycle; loadData and its callbacks read its data, so it must be set before
     * the first load.
     */
    lateinit var mNoticeAdapter: NoticeAdapter

    /**
     * Page number sent to the server, starting at 1; reset by refreshItems and raised by the
     * scroll listener.
     */
    var page = 1
    /**
     * Set from each successful response and handed to the scroll listener through isLastPage().
     */
    var isLastPage = false
    /**
     * Set while a request is in flight and cleared by the callbacks; the scroll listener reads it
     * through isLoading().
     */
    var isLoading = false

    companion object {
        /**
         * Opening a notice's detail uses this code; a RESULT_OK coming back under it reloads the
         * list from page 1.
         */
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)

        // setRecycle runs first so the lateinit adapter is set before refreshItems starts loading.
        setRecycle()
        setupEvent()

        refreshItems()

        (findViewById(R.id.swipe_container) as SwipeRefreshLayout).setOnRefreshListener {
            refreshItems()
        }

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setRecycle() {
        mNoticeAdapter = NoticeAdapter(null, applicationContext)
        mRecyclerView.adapter = mNoticeAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
        mRecyclerView.addOnScrollListener(object : PaginationScrollListener(mRecyclerView.layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                isLoading = true
                // Raised before loadData so that the request carries the new page number.
                page++
                // A null entry is shown as the loading row at the end of the list
                if (mNoticeAdapter.data != null) mNoticeAdapter.data!!.add(null)
                mNoticeAdapter.notifyItemInserted(mNoticeAdapter.data!!.size - 1)
                // A page that did not come still has its loading row last: the row goes and the
                // page is asked for again on the next scroll.
                loadData {
                    isLoading = false
                    // Page 1 is never stepped back, so a failed first page keeps page at 1.
                    if (page > 1 && mNoticeAdapter.dropLoadingRow(mNoticeAdapter.data)) page--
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

    fun setupEvent() {

    }

    fun refreshItems() {
        // With page at 1, a successful response clears the list instead of appending to it.
        page = 1
        isLoading = true
        loadData {
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete() {
        // Safe call, since the callback can run after the activity's views have been torn down.
        swipe_container?.isRefreshing = false
        isLoading = false
    }

    fun loadData(callback: () -> Unit) {

        // The Retrofit call is enqueued from a background thread. On Android, Retrofit delivers
        // its callbacks on the main thread, so the adapter is changed on the UI thread.
        doAsync {

            val login = Center.getLogin(applicationContext)
            // The page field is read through the activity reference. With no stored login, empty
            // credentials are sent.
            val send = SendLoginPage((login?.username ?: ""), (login?.password
                    ?: ""), (this@NoticeActivity.page.toString()))

            val call = ApiInterface.getClient().getNotices(send)
            call.enqueue(object : Callback<NoticeBean> {
                override fun onFailure(call: Call<NoticeBean>, t: Throwable) {
                    // The callback still runs so that the loading flags are cleared.
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<NoticeBean>, response: Response<NoticeBean>) {
                    // A non-2xx reply leaves the list as it is and only runs the callback.
                    if (!response.isSuccessful) {
                        callback()
                        return
                    }

                    val result: NoticeBean? = response.body()
                    result?.let {
                        // A server-side error shows its message and leaves the data unchanged; the
                        // callback then handles the leftover loading row.
                        if (it.isError) {
                            Center.showMessage(this@NoticeActivity, it.message)
                        } else {
                            // Worked example: page 1 gives 10 notices, so data holds 10. A scroll
                            // adds the null loading row (size 11) and sets page to 2. A reply of 4
                            // notices removes the null (size 10) and adds 4 (size 14), and
                            // isLastPage becomes true.
                            if (mNoticeAdapter.data != null && this@NoticeActivity.page != 1) {
                                // Drop the loading row added for the next page
                                if (mNoticeAdapter.data!!.size > 0) {
                                    mNoticeAdapter.data!!.removeAt(mNoticeAdapter.data!!.size - 1)
                                }
                            } else {
                                if (mNoticeAdapter.data == null) {
                                    mNoticeAdapter.data = ArrayList()
                                }
                                mNoticeAdapter.data!!.clear()
                            }
                            // A page with fewer than 10 notices is the last one, so the scroll
                            // listener requests no further pages after it.
                            isLastPage = it.obj.size != 10
                            mNoticeAdapter.data!!.addAll(it.obj)
                            // A full refresh also redraws the single empty-state row when the list
                            // is empty.
                            mNoticeAdapter.notifyDataSetChanged()
                        }
                    }
                    // Also reached when the body is null, so loading never stays stuck on.
                    callback()
                }
            })


        }
    }

    /**
     * data stays null until the first successful page; null entries inside it are loading rows.
     */
    inner class NoticeAdapter(var data: MutableList<Notice?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        override fun getItemViewType(position: Int): Int {
            // An empty list yields VIEW_EMPTY for the one row that getItemCount reports.
            return if (data != null && data!!.size != 0) (if (data?.get(position) == null) VIEW_PROG else VIEW_ITEM)
            else VIEW_EMPTY
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
            return if (type == VIEW_ITEM) {
                val itemview = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_notice, viewGroup, false)
                NoticeHolder(itemview)
            } else if (type == VIEW_PROG) {
                val itemview = LayoutInflater.from(viewGroup.context).inflate(R.layout.progressbar, viewGroup, false)
                ProgressViewHolder(itemview)
            } else {
                val itemview = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_empty, viewGroup, false)
                EmptyHolder(itemview)
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null) return
            if (holder is NoticeHolder) {
                val notice = data!![position]
                // A fixed title prefix followed by the notice's create_date, left blank when the
                // date is missing.
                holder.title.text = "แจ้งข่าวประกาศ  •  วันที่ ${notice?.create_date ?: ""}"
                holder.more.text = Center.getResource(this@NoticeActivity.applicationContext, "seemore")
                // The notice text is HTML, so the WebView gets it with its tags.
                val html = notice?.text ?: ""
                holder.webview.fitsSystemWindows = true
                // With a null base URL, relative links in the HTML have nothing to resolve
                // against.
                holder.webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
                holder.card.setOnClickListener {
                    val intent = Intent(this@NoticeActivity.applicationContext, NoticeDetailActivity::class.java)
                    // The notice is passed under the key "product"; the detail screen's result
                    // comes back through onActivityResult.
                    intent.putExtra("product", notice)
                    startActivityForResult(intent, NoticeActivity.START_ACTIVITY_REQUEST_CODE)
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorBackgroundGray)
                holder.image.setImageResource(R.drawable.empty_refill)
                holder.text.text = Center.getResource(this@NoticeActivity.applicationContext, "no_data")
                holder.action.visibility = View.GONE
            }
        }


        override fun getItemCount(): Int {
            // Null data shows no rows at all, an empty list shows one empty-state row, and
            // otherwise every entry shows, including a trailing loading row.
            return if (data == null) 0 else if (data!!.size == 0) 1 else data!!.size
        }
    }

    /**
     * Each view is looked up once, when a row is inflated, and then reused on every bind.
     */
    class NoticeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var card: CardView = itemView.findViewById(R.id.mCard)
        val title: TextView = itemView.findViewById(R.id.mTitle)
        val webview: WebView = itemView.findViewById(R.id.mWebview)
        val more: TextView = itemView.findViewById(R.id.mMore)
    }
}
