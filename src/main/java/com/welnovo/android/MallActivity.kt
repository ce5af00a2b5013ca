/*
 * Shows a grid of mall entries, fetched page by page from the search API, with a search box,
 * pull-to-refresh and load-more on scroll. Every fetch goes through loadData, which sends the
 * current search text and page number. On a good reply it either starts a fresh list (page 1) or
 * appends to the kept one (later pages). The page, isLoading and isLastPage fields are shared by
 * the scroll listener, refreshItems and loadData. A null entry in the adapter's list is drawn as a
 * progress row, and an empty list as a single empty-state row.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Mall
import com.welnovo.android.models.MallBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import kotlinx.android.synthetic.main.activity_mall.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MallActivity : AppCompatActivityCustom() {

    /**
     * One-based page number sent with each search; refreshItems resets it to 1, and each scroll
     * load raises it by one.
     */
    private var page = 1
    /**
     * Read by the scroll listener so that no second page is asked for while one is still loading.
     */
    var isLoading = false
    /**
     * Set after every good reply, and read by the scroll listener to stop asking for more pages.
     */
    var isLastPage = false
    private var progressDialog: AlertDialog? = null
    lateinit var mMallAdapter: MallAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall)

        // Built here but not shown in this class; each reply or failure dismisses it.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        val mSearch = findViewById<EditText>(R.id.mSearch)
        mSearch.hint = Center.getResource(applicationContext,"search")

        setRecycle()
        setupEvent()

        swipe_container.setOnRefreshListener {
            refreshItems()
        }

        // First load of page 1 with an empty search term; its end clears the refresh spinner
        // through onItemsLoadComplete.
        doAsync {
            swipe_container.isRefreshing = false
            isLoading = false
            loadData {
                onItemsLoadComplete()
            }
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

    }

    /**
     * Any editor action in the search box, not only submit, hides the keyboard and reloads from
     * page 1 with the new text; returning true consumes the action.
     */
    fun setupEvent() {
        val mSearch = findViewById<EditText>(R.id.mSearch)
        mSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                hideKeyboard(this@MallActivity)
                refreshItems()
                return true
            }
        })
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    /**
     * Reloads the list only for request code START_ACTIVITY_REQUEST_CODE with RESULT_OK; every
     * other result goes straight to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
           refreshItems()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Starts the adapter with a null list, so no rows, not even the empty row, show before the
     * first reply.
     */
    fun setRecycle() {
        mMallAdapter = MallAdapter(null, applicationContext)
        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.adapter = mMallAdapter
        mRecyclerView.layoutManager = GridLayoutManager(applicationContext, 2)
        // The cast holds because GridLayoutManager extends LinearLayoutManager.
        findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : PaginationScrollListener(mRecyclerView.layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return this@MallActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@MallActivity.isLoading
            }

            override fun loadMoreItems() {
                // The flag is set before the page number moves, so scrolling again cannot start a
                // second load for the same position.
                this@MallActivity.isLoading = true
                this@MallActivity.page++
                mMallAdapter.data?.add(null)
                // The null just appended is the last entry, so it is inserted at size - 1 and
                // drawn as a progress row.
                mMallAdapter.notifyItemInserted(mMallAdapter.data!!.size - 1)
                // A page that did not come still has its progress row last: the row goes and the
                // page is asked for again on the next scroll.
                loadData {
                    isLoading = false
                    // On a good reply loadData has already removed the null rows before this
                    // callback runs. The page > 1 check keeps page from going below 1.
                    if (page > 1 && mMallAdapter.dropLoadingRow(mMallAdapter.data)) page--
                }
            }
        })
    }

    /**
     * Page 1 makes loadData replace the list rather than append, so a new search or refresh never
     * mixes in old results.
     */
    fun refreshItems() {
        page = 1
        isLoading = false
        loadData {
            onItemsLoadComplete()
        }
    }

    /**
     * The null check guards against the synthetic view being gone when the callback arrives.
     */
    fun onItemsLoadComplete() {
        doAsync {
            uiThread {
                if(swipe_container!=null) {
                    swipe_container.isRefreshing = false
                }
                isLoading = false
            }
        }
    }

    /**
     * The callback runs exactly once per request, whether the reply is an error, a failure or a
     * success, so callers can always clear their loading state.
     */
    internal fun loadData(callback: () -> Unit) {
        doAsync {
            val mSearch = findViewById<EditText>(R.id.mSearch)
            val search_term = mSearch.text.toString()
            val send = SendSearch(search_term,page.toString())
            ApiInterface.Factory.getClient().getMall(data = send).enqueue(object : Callback<MallBean> {
                // A network failure leaves the list as it was; only the callback and the dialog
                // dismissal run, on the UI thread.
                override fun onFailure(call: Call<MallBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            callback()
                            progressDialog?.dismiss()
                        }
                    }
                }
                override fun onResponse(call: Call<MallBean>, response: Response<MallBean>) {
                    val body = response.body()
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    // An error flag in the body shows its message and leaves the list untouched,
                    // including any progress row.
                    if (body != null && response.isSuccessful) {
                        if(body.isError) {
                            Center.showMessage(this@MallActivity,body.message)
                            callback()
                            return
                        }
                        //handle loadmore
                        if (mMallAdapter.data != null && page != 1) {
                            // For later pages the kept items stay and only progress rows are
                            // removed; page 1 or a missing list gets a new list instead.
                            if (mMallAdapter.data!!.size > 0) {
                                mMallAdapter.data!!.removeAll { it == null }
                            }
                        }else{
                            mMallAdapter.data = arrayListOf()
                            mMallAdapter.data!!.clear()
                        }

                        //handle listmall
                        isLastPage = body.obj.size != 10
                        // Just above, a reply of exactly 10 items leaves more to fetch, while 7
                        // (or 12) marks the last page. The new items then go after the kept ones.
                        mMallAdapter.data!!.addAll(body.obj)
                        if (mMallAdapter.data!!.size == 0) {
                            // An empty list shows a single empty-state row. One column lets it
                            // span the full width, and two columns are restored once there are
                            // items. The layout manager stays the one the scroll listener reads.
                            (mRecyclerView.layoutManager as GridLayoutManager).spanCount = 1
                        } else {
                            (mRecyclerView.layoutManager as GridLayoutManager).spanCount = 2
                        }
                        // A full refresh is signalled because rows may have been both removed and
                        // added.
                        mMallAdapter.notifyDataSetChanged()
                        callback()
                    } else {
                        // A null body or unsuccessful status changes nothing but runs the
                        // callback.
                        callback()
                    }
                }
            })
        }
    }
    /**
     * Entries are items, or null for a progress row; a null list means nothing has loaded yet.
     */
    inner class MallAdapter(var data : ArrayList<Mall?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_ITEM = 1
        /**
         * Value 0 is the type getItemViewType gives to null entries.
         */
        private var VIEW_PROG = 0
        private val VIEW_EMPTY = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vh: RecyclerView.ViewHolder
            // The view type picks the layout: 1 gives a MallHolder, 0 a progress bar, and -1 (the
            // empty state) the empty layout.
            if (viewType == VIEW_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_mall, parent, false)
                vh = MallHolder(v)
            }else if (viewType == VIEW_PROG) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                vh = ProgressViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                vh = EmptyHolder(v)
            }
            return vh
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(data == null){return}
            if (holder is MallHolder) {
                // Only non-null entries get MallHolder, so item is present here; the placeholder
                // image shows until Glide finishes.
                val item = data!![position]
                holder.img.setImageResource(R.drawable.placeholder_image)
                Glide.with(applicationContext).load(Center.adjustUrlImage(item?.path_image)).into(holder.img)
                holder.name.text = item?.name
                holder.price.text = item?.range_price

                val displaymetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displaymetrics)
                // Height is half the screen width, the width of one of the two grid columns.
                holder.img.layoutParams.height = displaymetrics.widthPixels/2

                //Event
                holder.card.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if(data == null){return}
                        if(item!=null) {
                            val intent = Intent(this@MallActivity, MallDetailActivity::class.java)
                            intent.putExtra("id", item.id)
                            // Opens the detail screen with the item id under key "id", using
                            // request code 99.
                            startActivityForResult(intent,99)
                        }
                    }
                })

            }else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            }else if(holder is EmptyHolder){
                holder.layout.setBackgroundResource(R.color.colorBackgroundGray)
                holder.image.setImageResource(R.drawable.empty_payment)
                holder.text.text = Center.getResource(applicationContext,"no_data")
                holder.action.visibility = View.GONE
            }
        }

        override fun getItemViewType(position: Int): Int {
            // For example, a list [a, b, null] gives types 1, 1, 0, and an empty list gives -1 for
            // its one row.
            return if(data == null || (data!=null && data!!.size == 0)){VIEW_EMPTY}else {if (data!![position] != null) VIEW_ITEM else VIEW_PROG}
        }
        override fun getItemCount(): Int {
            return when {
                // An empty loaded list still reports one row, so the empty-state holder appears; a
                // null list reports none.
                data!=null && data!!.size == 0 -> 1
                data!=null -> data!!.size
                else -> 0
            }
        }
    }

    /**
     * Binds the item layout's views: re1 is the image, re3 the name, re5 the price and mCard the
     * clickable card.
     */
    class MallHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val img: ImageView = mView.findViewById(R.id.re1)
        val name: TextView = mView.findViewById(R.id.re3)
        val price: TextView = mView.findViewById(R.id.re5)
        val card: CardView = mView.findViewById(R.id.mCard)
    }
}
