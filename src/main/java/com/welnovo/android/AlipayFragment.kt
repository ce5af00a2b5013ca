/*
 * Shows a paged, pull-to-refresh list of Alipay records from the API, filtered by a search string
 * and a tab type. onCreateView reads the tab, builds the adapter through setRecycle and, when
 * isLoadFirst is set, starts a first load. load sends the page, search and login to getAlipays. On
 * page 1 the response replaces the list; on later pages it is appended after the loading row is
 * removed. Paging state (page, isLoading, isLastPage) is shared between the scroll listener and
 * load, and the adapter shows a null entry as a progress row and an empty list as an empty-state
 * row.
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

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Alipay
import com.welnovo.android.models.AlipayBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_alipay.view.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlipayFragment : FragmentCustom() {

    companion object {
        /**
         * Request code used when opening the detail screen; onActivityResult reloads only for this
         * code together with RESULT_OK.
         */
        const val START_ACTIVITY_CODE = 0
    }

    /**
     * Page number starting at 1: refreshItems sets it back to 1, loadMoreItems raises it, and a
     * failed later page lowers it again.
     */
    var page = 1
    /**
     * Must be set before the view is created, so that onCreateView shows the spinner and loads
     * right away.
     */
    var isLoadFirst = false
    /**
     * Label read once in onCreateView and placed before the approval date in every bound row.
     */
    private var txtApproveDate: String = ""
    /**
     * isLoading and isLastPage are read by the scroll listener to hold back further page requests.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Sent joined with the tab value, so search "abc" on a tab with value "-2" goes out as
     * "abc|-2".
     */
    var search = ""

    private lateinit var type: TypeTab
    private lateinit var mAlipayAdapter: AlipayAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_alipay, container, false)

        // With no "type" argument, a default tab with value "-2" is used.
        type = arguments!!.getParcelable<TypeTab>("type") ?:
                TypeTab("ทั้งหมด", "-2")

        txtApproveDate = Center.getResource(activity!!.applicationContext, "approved_date")

        setRecycle(v)

        // Pulling down reloads from page 1.
        v.swipe_container.setOnRefreshListener { refreshItems() }

        if (isLoadFirst) {
            v.swipe_container.isRefreshing = true
            load { onItemsLoadComplete() }
        }

        return v
    }

    /**
     * The adapter starts with null data, so no rows are shown, not even the empty-state row, until
     * a successful load sets a list.
     */
    fun setRecycle(v: View) {
        mAlipayAdapter = AlipayAdapter(null, context!!)
        v.mRecyclerView.adapter = mAlipayAdapter
        v.mRecyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext)
        v.mRecyclerView.addOnScrollListener(object : PaginationScrollListener(v.mRecyclerView.layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }
            override fun isLoading(): Boolean {
                return isLoading
            }
            override fun loadMoreItems() {
                isLoading = true
                page += 1
                // A null entry is shown as the loading row until the next page arrives
                mAlipayAdapter.data?.add(null)
                mAlipayAdapter.notifyItemInserted(mAlipayAdapter.data!!.size - 1)
                // A page that did not come still has its loading row last: the row goes and the
                // page is asked for again on the next scroll.
                load {
                    isLoading = false
                    if (page > 1 && mAlipayAdapter.dropLoadingRow(mAlipayAdapter.data)) page -= 1
                }
            }
        })
    }

    /**
     * view is null once the fragment's view is gone, so the call then does nothing.
     */
    fun setSwipe(isRefreshing: Boolean) {
        view?.swipe_container?.isRefreshing = isRefreshing
    }

    /**
     * With page back at 1, load replaces the list instead of appending to it.
     */
    fun refreshItems() {
        page = 1
        load { onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        view?.swipe_container?.isRefreshing = false
    }

    /**
     * The request is built on a background thread, and Retrofit's enqueue delivers the callbacks
     * on the main thread. callback runs on every outcome: failure, error result, success, or an
     * empty or unsuccessful response. A missing login sends empty username and password.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            val login = Center.getLogin(activity!!.applicationContext)
            val searchWithType = "$search|${type.value}"
            val param = SendSearchWithAuth(searchWithType, page.toString(), login?.username ?: "", login?.password ?: "")
            ApiInterface.Factory.client.getAlipays(data = param).enqueue(object : Callback<AlipayBean> {
                override fun onFailure(call: Call<AlipayBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", "${t.message}")
                }
                override fun onResponse(call: Call<AlipayBean>, response: Response<AlipayBean>) {
                    val result = response.body()
                    if(result != null && response.isSuccessful){
                        // An error result only shows its message; the list and paging state stay
                        // as they were.
                        if(result.isError){
                            activity?.let { Center.showMessage(it, result.message) }
                        }else{
                            // Append path for later pages; page 1, or a list that is still null,
                            // starts a fresh list.
                            if (mAlipayAdapter.data != null && page != 1) {
                                // Drop the loading row added by loadMoreItems
                                if(mAlipayAdapter.data!!.size > 0) {
                                    mAlipayAdapter.data!!.removeAt(mAlipayAdapter.data!!.size - 1)
                                }
                            } else {
                                mAlipayAdapter.data = mutableListOf()
                                mAlipayAdapter.data?.clear()
                            }

                            // A full page holds 10 items; fewer means there is nothing more to load
                            isLastPage = result.obj.size != 10
                            mAlipayAdapter.data!!.addAll(result.obj)
                            // A full redraw also removes the loading row that was taken out of the
                            // list above.
                            mAlipayAdapter.notifyDataSetChanged()
                        }
                        callback()
                        return
                    }
                    // A null body or a non-success status changes nothing in the list.
                    callback()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result from the empty-state create screen uses request code 99, so it does not reload
        // here.
        if (requestCode == START_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) refreshItems()
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Row count follows data: null gives 0 rows, an empty list gives 1 empty-state row, and
     * otherwise there is one row per entry, with null entries drawn as progress rows.
     */
    inner class AlipayAdapter(var data: MutableList<Alipay?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final var VIEW_PROG = 0
        private final val VIEW_ITEM = 1
        private final val VIEW_EMPTY = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_transfer, parent, false)
                AlipayHolder(view)
            } else if (viewType == VIEW_PROG) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                EmptyHolder(view)
            }
        }

        /**
         * With data [a, null], position 0 is VIEW_ITEM and position 1 is VIEW_PROG; an empty list
         * gives VIEW_EMPTY for its single row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (data == null || data?.size == 0) {
                VIEW_EMPTY
            } else if (data!![position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(data == null) return

            // Holders are recycled, so each bound field is overwritten here.
            if (holder is AlipayHolder) {
                val alipay = data!![position]

                holder.no.text = alipay?.alipay_no ?: ""
                holder.date.text = "${alipay?.create_date ?: "-"} ${alipay?.create_time ?: ""}"
                holder.remark.text = alipay?.remark ?: ""

                // The placeholder is set first so that a recycled row never shows the previous
                // record's image; the upload is loaded only when approved_upload is non-empty.
                holder.attachment.setImageResource(R.drawable.placeholder_image)
                if (alipay?.approved_upload ?: "" != "") {
                    Glide.with(activity!!.applicationContext).load(alipay?.path_approved_upload)
                        .into(holder.attachment)
                    holder.attachment.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The image view is disabled while ViewerImage is called and enabled
                            // again afterwards.
                            view!!.isEnabled = false
                            ViewerImage(alipay?.path_approved_upload, view)
                            view!!.isEnabled = true
                        }
                    })
                }

                holder.status.text = alipay?.status_
                // A missing status is looked up as "0" to pick the badge background.
                if (alipay != null) holder.status.setBackgroundResource(Center.getStatus(alipay.status ?: "0"))

                holder.approve.text = "$txtApproveDate : ${alipay?.approved_date ?: "-"} ${alipay?.approved_time ?: ""}"

                // The amount is prefixed with the currency label from resources.
                holder.total.text = "${Center.getResource(activity!!.applicationContext, "cn_currency")} ${alipay?.total ?: ""}"

                // Tapping the card opens the detail screen with the record as the "product" extra;
                // an OK result there reloads the list through onActivityResult.
                holder.card.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        view!!.isEnabled = false
                        val intent = Intent(activity!!.applicationContext, AlipayDetailActivity::class.java)
                        intent.putExtra("product", alipay)
                        startActivityForResult(intent, START_ACTIVITY_CODE)
                        view!!.isEnabled = true
                    }
                })

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                // The empty state offers an action that opens the create screen.
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_taobao)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "alipay")
                holder.action.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        holder.action.isEnabled = false
                        val intent = Intent(activity!!.applicationContext, AlipayCreateActivity::class.java)
                        startActivityForResult(intent, 99)
                        holder.action.isEnabled = true
                    }
                })
            }
        }

        override fun getItemCount(): Int {
            // Null data shows nothing; an empty list still reserves one row for the empty state.
            if (data == null) return 0
            return if (data!!.size == 0) {
                1
            } else {
                data!!.size
            }
        }
    }

    /**
     * Looks up the views of the list_transfer layout once per holder, so binding can reuse them.
     */
    class AlipayHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.mCard)
        val no: TextView = itemView.findViewById(R.id.mNo)
        val date: TextView = itemView.findViewById(R.id.mDate)
        val attachment: ImageView = itemView.findViewById(R.id.mAttachment)
        val approve: TextView = itemView.findViewById(R.id.mApprove)
        val total: TextView = itemView.findViewById(R.id.mTotal)
        val status: TextView = itemView.findViewById(R.id.mStatus)
        val remark: TextView = itemView.findViewById(R.id.mRemark)
    }
}
