/*
 * Shows a paged list of point records fetched from the server for one TypeTab and search text,
 * with swipe-to-refresh and load-on-scroll. load() builds a request from the stored login, the
 * search text joined with the type value, and the current page. On a good response it either
 * replaces the adapter's list (page 1) or appends to it after removing the trailing loading row.
 * The scroll listener raises page and appends a null placeholder, and isLoading stays true until
 * the load callback runs. The adapter shows null entries as a progress row, an empty list as an
 * empty-state row, and other entries as BalanceHolder rows.
 */
package com.welnovo.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Point
import com.welnovo.android.models.PointBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_balance.view.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PointFragment : FragmentCustom() {

    /**
     * Created in setRecycle, so that must run before load or the scroll listener touches it.
     */
    lateinit var mPointAdapter: PointAdapter
    lateinit var type: TypeTab
    /**
     * Page number sent to the server, starting at 1; refreshItems resets it to 1 and loadMoreItems
     * raises it by one.
     */
    var page = 1
    /**
     * Set from each successful response and reported to the scroll listener through isLastPage().
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Only when true does onCreateView start a load; otherwise the list has zero rows until the
     * user swipes to refresh.
     */
    var isLoadFirst = false

    /**
     * Label read once in onCreateView and put before each row's remaining balance.
     */
    private var txtRemain = ""
    /**
     * Sent joined with type.value as "search|value"; for example "abc" and "-2" give "abc|-2".
     */
    var search = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_balance, container, false)

        // Needs an arguments bundle; when it has no "type" entry, a default TypeTab is used.
        type = arguments!!.getParcelable<TypeTab>("type") ?: TypeTab("ทั้งหมด", "-2")

        txtRemain = Center.getResource(activity!!.applicationContext, "remain")

        // set up the recycler view
        setRecycle(view)

        view.swipe_container.setOnRefreshListener {
            refreshItems()
        }

        // Only the swipe gesture turns the spinner on by itself, so it is set here by hand and
        // onItemsLoadComplete turns it off.
        if (isLoadFirst) {
            view.swipe_container.isRefreshing = true
            load {
                onItemsLoadComplete()
            }
        }
        return view
    }

    fun setRecycle(view: View) {
        // prepare our adapter
        mPointAdapter = PointAdapter(null, context!!)
        view.mRecyclerView.adapter = mPointAdapter
        view.mRecyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext)

        // We add a OnScrollListener to detect scrolls
        view.mRecyclerView.addOnScrollListener(object :
            PaginationScrollListener(view.mRecyclerView.layoutManager as LinearLayoutManager) {

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // Stays true until the load callback, so isLoading() tells the listener not to ask
                // for another page while this one is pending.
                isLoading = true

                //Increment page index to load the next one
                page += 1
                // append a null item that shows the loading row
                mPointAdapter.data?.add(null)
                // The null entry makes getItemViewType return VIEW_PROG for the last position, so
                // a progress row shows while the next page is fetched.
                mPointAdapter.notifyItemInserted((mPointAdapter.data!!.size - 1))

                load {
                    isLoading = false
                    // A page that failed to load still ends with its loading row: it is dropped
                    // and the page stepped back, so the next scroll asks for that page again.
                    if (mPointAdapter.dropLoadingRow(mPointAdapter.data)) page -= 1
                }
            }
        })
    }

    /**
     * Does nothing when the fragment has no view.
     */
    fun setSwipe(isRefreshing: Boolean) {
        view?.swipe_container?.isRefreshing = isRefreshing
    }

    /**
     * page is reset before load so the response handler replaces the list instead of appending to
     * it.
     */
    fun refreshItems() {
        // Load items
        page = 1
        load {
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete() {
        setSwipe(false)
    }

    fun load(callback: () -> Unit) {

        // The login is read off the main thread; the Retrofit callbacks below run on the main
        // thread, where the adapter is changed.
        doAsync {

            val login = Center.getLogin(activity!!.applicationContext)
            val username = login?.username ?: ""
            val password = login?.password ?: ""
            // Example: search "", type value "-2" and page 3 send "|-2" and "3"; missing login
            // fields are sent as empty strings.
            val data = SendSearchWithAuth(search + "|" + type.value, page.toString(), username, password)
            ApiInterface.client.getPoints(data = data).enqueue(object : Callback<PointBean> {
                override fun onResponse(call: Call<PointBean>, response: Response<PointBean>) {

                    // The callback runs once per response: inside this block for a successful
                    // response with a body, otherwise at the end.
                    response.body()?.let { body ->
                        if (response.isSuccessful) {
                            // An error reported by the server shows its message and leaves the
                            // list unchanged.
                            if (body.isError) {
                                activity?.let { Center.showMessage(it, body.message) }
                            } else {
                                // check is data first page
                                if (mPointAdapter.data == null || page == 1) {
                                    mPointAdapter.data = mutableListOf()
                                    mPointAdapter.data?.clear()
                                } else {
                                    if (mPointAdapter.data!!.size > 0) {
                                        // remove loading item
                                        mPointAdapter.data?.removeAt(mPointAdapter.data!!.size - 1)
                                    }
                                }

                                // A page of exactly 10 rows means more may follow; 7 rows, for
                                // example, marks the last page, so scrolling stops asking.
                                isLastPage = body.obj.size != 10
                                mPointAdapter.data?.addAll(body.obj)
                                // A full rebind, since rows may have been replaced, removed and
                                // appended in one step.
                                mPointAdapter.notifyDataSetChanged()

                            }
                            callback()
                            return
                        }
                    }

                    callback()
                }

                // A network failure leaves the list as it is; the callback still clears the
                // spinner or the loading flag.
                override fun onFailure(call: Call<PointBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

            })
        }
    }

    /**
     * An inner class, so rows can read the fragment's txtRemain and activity; data is replaced and
     * changed directly by load and loadMoreItems.
     */
    inner class PointAdapter(var data: MutableList<Point?>?, val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * onCreateViewHolder treats any type other than VIEW_ITEM or VIEW_PROG as the empty-state
         * row.
         */
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0
        private val VIEW_EMPTY = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // create a new view

            return if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_balance,
                    parent,
                    false
                )
                BalanceHolder(view)
            } else if (viewType == VIEW_PROG) {
                 val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.progressbar,
                    parent,
                    false
                )
                ProgressViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_empty,
                    parent,
                    false
                )
                EmptyHolder(view)
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // With no list there are zero rows, so nothing is bound; an empty list still reaches
            // the EmptyHolder branch.
            val data = this.data ?: return

            if (holder is BalanceHolder) {
                val balance = data[position]

                holder.row.setBackgroundResource(R.color.colorPoint)
                holder.date.text = balance?.create_date
                holder.no.text = balance?.balance_point_no
                holder.desc.text = balance?.detail
                holder.time.text = balance?.create_time
                // amount
                val amount = balance?.amount?.replace(",", "")?.toDoubleOrNull()
                val remain = balance?.remain?.replace(",", "")?.toDoubleOrNull()

                if (amount != null) {
                    holder.amount.text = balance.amount + " p"
                    if (amount < 0.0) {
                        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    } else {
                        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    }
                } else {
                    // amount is not a number, show zero
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    // A missing or non-numeric amount shows a formatted zero in green.
                    holder.amount.text = Center.format(0.0) + " p"
                }

                // The remaining balance shows only when it parses as a number; otherwise the text
                // is blank.
                if (remain != null) {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = txtRemain + " " + balance.remain + " p"
                } else {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = ""
                }

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_point)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "goto_cart_for_order")
                // Opens CartActivity with request code 99.
                holder.action.setOnClickListener {
                    val intent = Intent(activity!!.applicationContext, CartActivity::class.java)
                    startActivityForResult(intent, 99)
                }
            }

        }

        override fun getItemViewType(position: Int): Int {
            // A null or empty list maps to the empty-state type, which matches getItemCount
            // reporting one row for an empty list.
            return if (data == null || data?.size == 0) VIEW_EMPTY
            else if (data!![position] != null) VIEW_ITEM
            else VIEW_PROG
        }

        override fun getItemCount(): Int {
            // A null list, before any successful load, gives zero rows, so the empty state shows
            // only once the server returns an empty result.
            return if (data == null) {
                0
            } else if (data!!.size == 0) {
                1
            } else {
                data!!.size
            }
        }

    }

    /**
     * Looks up the row's views once per holder, so binding only sets text and colors.
     */
    class BalanceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val row = itemView.findViewById<LinearLayout>(R.id.mRow)
        val date = itemView.findViewById<TextView>(R.id.mDate)
        val no = itemView.findViewById<TextView>(R.id.mNo)
        val desc = itemView.findViewById<TextView>(R.id.mDesc)
        val time = itemView.findViewById<TextView>(R.id.mTime)
        val amount = itemView.findViewById<TextView>(R.id.mAmount)
        val remain = itemView.findViewById<TextView>(R.id.mRemain)
    }
}
