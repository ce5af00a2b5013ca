/*
 * Shows a scrolling, paged list of balance entries for one balance type, fetched from the server
 * and extended as the user scrolls. onCreateView reads the type argument, builds the adapter
 * through setRecycle and wires pull-to-refresh. load picks an endpoint from typeLoad and hands the
 * call to loadFinish, which replaces or extends the adapter's list. The scroll listener and the
 * load callbacks share page, isLoading and isLastPage. setRecycle must run before any load,
 * because loadFinish reads mBalanceAdapter. Inside the adapter, null entries render as a progress
 * row and an empty list as a single placeholder row.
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

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.enums.BalanceLoad
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Balance
import com.welnovo.android.models.BalanceBean
import com.welnovo.android.models.BalanceType
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_balance.view.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BalanceFragment : FragmentCustom() {

    /**
     * Set by loadFinish after each successful page. While true, the scroll listener stops
     * requesting further pages.
     */
    var isLastPage = false
    /**
     * Read only in onCreateView. When false, nothing is fetched until the user pulls to refresh,
     * and the list shows no rows at all, not even the empty placeholder.
     */
    var isLoadFirst = false
    /**
     * Guards against overlapping page requests from the scroll listener. It is set in
     * loadMoreItems and cleared in its callback; refreshItems neither sets nor checks it.
     */
    var isLoading = false
    internal lateinit var mBalanceAdapter: BalanceAdapter
    private lateinit var type: BalanceType
    /**
     * Selects the request that load sends. For any value other than DEFAULT or CN, load sends
     * nothing and its callback never runs.
     */
    var typeLoad: BalanceLoad = BalanceLoad.DEFAULT
    /**
     * One-based. In loadFinish, page 1 means the list is replaced instead of appended to.
     */
    var page: Int = 1
    private var txtRemain = ""
    /**
     * Sent together with the type id as "search|id", so an empty search becomes "|id".
     */
    var search = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_balance, container, false)

        // The "type" argument is required; if arguments or the parcelable is missing, this line
        // throws.
        type = arguments!!.getParcelable("type") as BalanceType

        txtRemain = Center.getResource(activity!!.applicationContext, "remain")

        setRecycle(view)

        view.swipe_container.setOnRefreshListener {
            refreshItems()
        }

        // The spinner is switched on here and turned off by onItemsLoadComplete once the first
        // page returns or fails.
        if (isLoadFirst) {
            val swipeContainer: SwipeRefreshLayout = view!!.findViewById(R.id.swipe_container)
            swipeContainer.isRefreshing = true
            load {
                onItemsLoadComplete()
            }
        }
        return view
    }

    fun setRecycle(view: View) {

        // The adapter starts with null data. In that state loadMoreItems's add is skipped and
        // getItemCount is 0 until the first successful response creates a list.
        mBalanceAdapter = BalanceAdapter(null, context!!)
        view.mRecyclerView.adapter = mBalanceAdapter

        view.mRecyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext)
        view.mRecyclerView.addOnScrollListener(object :
            PaginationScrollListener(view.mRecyclerView.layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // isLoading and page are updated before the request, so load sends the new page
            // number. Example: after page 1 returns 10 rows, a null is appended at index 10, the
            // list grows to 11 entries, and page 2 is requested.
            override fun loadMoreItems() {
                isLoading = true
                page++
                // a null entry is shown as the progress row
                mBalanceAdapter.data?.add(null)
                mBalanceAdapter.notifyItemInserted(mBalanceAdapter.data!!.size - 1)


                load {
                    isLoading = false
                    // A page that failed to load still ends with its progress row: it is dropped
                    // and the page stepped back, so the next scroll asks for that page again.
                    if (mBalanceAdapter.dropLoadingRow(mBalanceAdapter.data)) page--
                }
            }
        })
    }

    /**
     * Does nothing once the fragment has no view or the layout lacks swipe_container; otherwise it
     * sets the spinner to the given state.
     */
    fun setSwipe(isRefreshing: Boolean) {
        val view = view
        if (view != null) {
            val swipeContainer: SwipeRefreshLayout? = view.findViewById(R.id.swipe_container)
            if (swipeContainer != null) {
                swipeContainer.isRefreshing = isRefreshing
            }
        }

    }

    /**
     * Resetting page to 1 makes loadFinish discard the current list instead of appending to it.
     * isLastPage is left as is until that response arrives.
     */
    fun refreshItems() {
        page = 1
        load { onItemsLoadComplete() }
    }

    /**
     * Null-checked because the response can arrive after the fragment's view is gone.
     */
    fun onItemsLoadComplete() {
        val view = view
        if (view != null) {
            val swipeContainer: SwipeRefreshLayout? = view.findViewById(R.id.swipe_container)
            if (swipeContainer != null) {
                swipeContainer.isRefreshing = false
            }
        }
    }

    /**
     * The background thread only reads the saved login and builds the call. The response itself
     * comes back through enqueue. With no saved login, empty strings are sent as user, username
     * and password.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            val login = Center.getLogin(activity!!.applicationContext)
            if (typeLoad == BalanceLoad.DEFAULT) {
                val sendSearch = SendSearch("$search|${type.id}", page.toString())
                val call = ApiInterface.Factory.getClient().getBalance(user = login?.userid ?: "", data = sendSearch)
                loadFinish(call, callback)
            } else if (typeLoad == BalanceLoad.CN) {
                val username = login?.username?:""
                val password = login?.password?:""
                val auth = SendSearchWithAuth("$search|${type.id}", page.toString(), username, password)
                val call = ApiInterface.Factory.getClient().getBalanceCn(data = auth)
                loadFinish(call, callback)
            }

        }
    }

    /**
     * In every outcome the callback runs once. On a network failure, or on a response without a
     * usable body, the list is left untouched. On a server-reported error, a message is shown and
     * the list is also left as is.
     */
    private fun loadFinish(call: Call<BalanceBean>, callback: () -> Unit) {
        call.enqueue(object : Callback<BalanceBean> {
            override fun onFailure(call: Call<BalanceBean>, t: Throwable) {
                callback()
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<BalanceBean>, response: Response<BalanceBean>) {
                val bean = response.body()
                if (bean != null && response.isSuccessful) {
                    if (bean.isError) {
                        activity?.let { Center.showMessage(it, bean.message) }
                    } else {
                        // For a later page, the last entry, the progress row added by
                        // loadMoreItems, is removed before the new rows are appended. Example: 10
                        // rows plus a null gives size 11; removing index 10 and adding 10 new rows
                        // gives 20. With null data, a fresh list is created even on a later page.
                        if (mBalanceAdapter.data != null && page != 1) {
                            if (mBalanceAdapter.data!!.size > 0) {
                                mBalanceAdapter.data!!.removeAt(mBalanceAdapter.data!!.size - 1)
                            }
                        } else {
                            mBalanceAdapter.data = mutableListOf()
                        }

                        // A full page holds exactly 10 rows. Receiving 7 rows, or any count other
                        // than 10, marks this as the last page.
                        isLastPage = bean.obj.size != 10

                        mBalanceAdapter.data!!.addAll(bean.obj)
                        mBalanceAdapter.notifyDataSetChanged()
                    }
                    callback()
                } else {
                    callback()
                }
            }
        })
    }

    /**
     * An inner class, so that binding can read txtRemain and activity and can start activities
     * through the fragment.
     */
    inner class BalanceAdapter(
        var data: MutableList<Balance?>?,
        val context: Context
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * VIEW_PROG is used for null entries, VIEW_ITEM for loaded rows and VIEW_EMPTY for the
         * single placeholder shown when the list is empty.
         */
        private var VIEW_PROG: Int = 0
        private val VIEW_ITEM: Int = 1
        private val VIEW_EMPTY: Int = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null) {
                return
            }

            if (holder is BalanceHolder) {
                val balance = data!![position]
                holder.date.text = balance?.create_date
                holder.no.text = balance?.balance_no
                holder.desc.text = balance?.detail
                holder.time.text = balance?.create_time
                // Server amounts may contain thousands separators. "1,250.50" parses to 1250.5,
                // while the original string is still what is displayed. If parsing fails, a
                // formatted zero is shown in green.
                val amount = balance?.amount?.replace(",", "")?.toDoubleOrNull()
                val remain = balance?.remain?.replace(",", "")?.toDoubleOrNull()

                // A types value of "balance" selects thai_currency; every other value, including
                // null, selects cn_currency.
                var currency = if (balance?.types == "balance") {
                    Center.getResource(activity!!.applicationContext, "thai_currency")
                } else {
                    Center.getResource(activity!!.applicationContext, "cn_currency")
                }

                if (amount != null) {
                    holder.amount.text = "${balance?.amount} $currency"
                    if (amount < 0) {
                        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    } else {
                        holder.amount.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.colorGreen
                            )
                        )
                    }
                } else {
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    holder.amount.text = "${Center.format(0.0)} $currency"
                }


                // A null or empty attachment hides the image. The else branch also clears any
                // image left over from a recycled view.
                var attachment = ""
                if (balance?.attachment != null) {
                    attachment = balance.attachment
                }

                if (attachment != "") {
                    holder.attachment.visibility = View.VISIBLE
                    Glide.with(holder.attachment.context)
                        .load(balance?.attachment)
                        .into(holder.attachment)

                    holder.attachment.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The item is looked up by its position at click time, not at bind
                            // time. The bounds check skips clicks on a row that no longer has a
                            // valid position.
                            if (holder.adapterPosition >= 0 && holder.adapterPosition < (data?.size ?: 0)) {
                                val model = data!![holder.adapterPosition]
                                view.isEnabled = false
                                ViewerImage(model?.attachment, view)
                                view.isEnabled = true
                            }
                        }

                    })
                } else {
                    holder.attachment.visibility = View.GONE
                }

                // Both branches set the colour, so a recycled view keeps no leftover state. A
                // remain value that cannot be parsed leaves the text empty.
                if (remain != null) {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = "$txtRemain ${balance?.remain} $currency"
                } else {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = ""
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_balance)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "goto_refill")
                // Opens RefillCreateActivity with request code 99, so the result comes back to
                // this fragment.
                holder.action.setOnClickListener {
                    val intent = Intent(activity!!.applicationContext, RefillCreateActivity::class.java)
                    startActivityForResult(intent, 99)
                }
            }
        }

        /**
         * Only reached for a non-empty list when a real item or progress row is needed. An empty
         * list always yields VIEW_EMPTY for its single placeholder row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (data != null && data!!.size != 0) {
                val item = data!![position]
                if (item != null) VIEW_ITEM else VIEW_PROG
            } else {
                VIEW_EMPTY
            }
        }

        /**
         * Null data gives 0 rows, an empty list gives 1 placeholder row, and any other list gives
         * one row per entry, progress rows included.
         */
        override fun getItemCount(): Int {
            return if (data == null) {
                0
            } else if (data!!.size == 0) {
                1
            } else {
                data!!.size
            }
        }

        /**
         * Any view type other than VIEW_ITEM or VIEW_PROG falls through to the empty layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder

            if (viewType == VIEW_ITEM) {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.list_balance, parent, false)
                viewHolder = BalanceHolder(view)
            } else if (viewType == VIEW_PROG) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                viewHolder = ProgressViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                viewHolder = EmptyHolder(view)
            }

            return viewHolder
        }
    }

    /**
     * Looks up the row's views once per inflated list_balance layout, so binding only assigns
     * values.
     */
    class BalanceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val date: TextView = itemView.findViewById(R.id.mDate)
        val no: TextView = itemView.findViewById(R.id.mNo)
        val desc: TextView = itemView.findViewById(R.id.mDesc)
        val time: TextView = itemView.findViewById(R.id.mTime)
        val amount: TextView = itemView.findViewById(R.id.mAmount)
        val remain: TextView = itemView.findViewById(R.id.mRemain)
        val attachment: ImageView = itemView.findViewById(R.id.mAttachment)

    }
}
