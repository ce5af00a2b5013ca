/*
 * Shows the signed-in user's orders for one tab category as a paged list with pull-to-refresh and
 * load-more on scroll. The fragment keeps the paging state (page, isLastPage, isLoading), and
 * load() sends the search string, category and page number to getOrder. On success, load() either
 * replaces the adapter's list or appends to it, then runs a caller callback that stops the refresh
 * spinner or clears the loading flag. The inner OrderAdapter draws order rows, a progress row for
 * null entries and a single empty-state row, and opening an order's detail screen triggers a
 * refresh when it returns RESULT_OK.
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

import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Order
import com.welnovo.android.models.OrderBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_order.view.*
import kotlinx.android.synthetic.main.list_order.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderFragment : FragmentCustom() {
    /**
     * Page number sent with the next request; refreshItems resets it to 1, and loadMoreItems
     * raises it before each load.
     */
    var page: Int = 1
    var search: String = ""
    /**
     * Set from each successful response: a page with fewer or more than 10 orders counts as the
     * last one.
     */
    var isLastPage: Boolean = false
    /**
     * Stays true while a load-more request is in flight, so the scroll listener does not start a
     * second one.
     */
    var isLoading: Boolean = false
    private lateinit var type : TypeTab
    private lateinit var mOrderAdapter: OrderAdapter
    /**
     * Only when this is true does onCreateView start a first load with the spinner shown;
     * otherwise the list stays empty until a refresh.
     */
    var isLoadFirst = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to a default tab with value "-2" when the "type" argument is absent; the
        // arguments bundle itself must be present.
        type = (arguments!!.getParcelable("type") ?: TypeTab("ทั้งหมด","-2"))
        val view = inflater.inflate (R.layout.fragment_order, container, false)
        setRecycle(view)

        view.swipe_container.setOnRefreshListener { refreshItems() }

        if(isLoadFirst)
        {
            // The spinner is set from the UI thread after a hop through a background task, not
            // directly inside onCreateView.
            doAsync { uiThread { view.swipe_container.isRefreshing = true } }
            load { onItemsLoadComplete() }
        }

        return view
    }

    fun setSwipe(isRefreshing : Boolean)
    {
        // Uses safe calls because the fragment may have no view yet or may have lost it.
        view?.swipe_container?.isRefreshing = isRefreshing
    }

    fun refreshItems() { //swipe
        // Resetting to page 1 makes load() replace the whole list instead of appending to it.
        page = 1
        load {
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete() {
        view?.swipe_container?.isRefreshing = false
    }

    fun setRecycle(view : View)
    {
        //-------- adapter recycle ---------//
        mOrderAdapter = OrderAdapter(null, context!!)
        // The adapter starts with a null list, so no rows, not even the empty row, show until a
        // first successful response.
        view.mRecyclerView.adapter = mOrderAdapter
        view.mRecyclerView.layoutManager = LinearLayoutManager(activity)

        //------ SCROLL -------//
        view.mRecyclerView.addOnScrollListener(object : PaginationScrollListener(view.mRecyclerView.layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean {
                return this@OrderFragment.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@OrderFragment.isLoading
            }

            override fun loadMoreItems() {
                // Blocks further scroll triggers until this page's callback resets the flag.
                this@OrderFragment.isLoading = true
                page += 1
                // A null entry is shown as the progress row, because getItemViewType maps null to
                // VIEW_PROG. The next response removes it.
                mOrderAdapter.data!!.add(null) // placeholder row for the progress item
                mOrderAdapter.notifyItemInserted(mOrderAdapter.data!!.size - 1)

                // A page that did not come leaves its progress row: it goes, and that page is
                // asked for again on the next scroll.
                load{
                    // Clearing the flag lets the next scroll near the end request another page.
                    this@OrderFragment.isLoading = false
                    if (mOrderAdapter.dropLoadingRow(mOrderAdapter.data)) page -= 1
                }
            }
        })
    }

    fun load(callback: () -> Unit)
    {
         doAsync {

             // The query combines the search text, a fixed "|-2|" part and the tab value; with an
             // empty search and tab value "5" it is "|-2|5".
             val send = SendSearch(search + "|-2|" + type.value, page.toString())
             // A user who is not logged in is sent as "0".
             val user = Center.getUserIdLogin(activity!!.applicationContext) ?: "0"
             val client = ApiInterface.getClient().getOrder(user = user, data = send)

             client.enqueue(object : Callback<OrderBean> {
                 // A network failure leaves the list as it is and only runs the callback.
                 override fun onFailure(call: Call<OrderBean>, t: Throwable) {
                     callback()
                     Log.e("feed_network", t.message.toString())
                 }

                 override fun onResponse(call: Call<OrderBean>, response: Response<OrderBean>) {
                     val body = response.body()

                     if (body != null && response.isSuccessful) {

                         // A server-reported error shows its message and leaves the list
                         // unchanged, but the callback still runs below.
                         if (body.isError) //error reported by the server
                         {
                             activity?.let { Center.showMessage(it, body.message) } //แสดง Error
                         } else
                         {
                             // Page 1 or a list not yet created starts a fresh list, so a refresh
                             // discards all earlier pages.
                             if (mOrderAdapter.data == null || page == 1) {
                                 mOrderAdapter.data = ArrayList()
                                 mOrderAdapter.data?.clear()
                             } else if (mOrderAdapter.data != null && mOrderAdapter.data!!.size > 0)
                             {
                                 // On later pages this removes the last entry, which is the null
                                 // progress row that loadMoreItems added.
                                 mOrderAdapter.data!!.removeAt(mOrderAdapter.data!!.size - 1)
                             }

                             // For example, 10 orders keep paging open, while 7 orders mark the
                             // end.
                             isLastPage = !(body.obj.size == 10)

                             mOrderAdapter.data!!.addAll(body.obj)
                             // Refreshes the whole list rather than only the inserted range.
                             mOrderAdapter.notifyDataSetChanged()
                         }
                         callback()
                     } else {
                         // A failed HTTP status or an empty body is handled like a network
                         // failure: the list is unchanged, and only the callback runs.
                         callback()
                     }
                 }
             })
         }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only the order-detail screen uses this code; the cart screen opened from the empty
            // row uses 99, which is not handled here.
            START_ACTIVITY_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshItems()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    //----- Adapter -----//
    inner class OrderAdapter(var data : MutableList<Order?>?, val context : Context) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>()
    {
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0

        private val VIEW_EMPTY = -1

        /**
         * An empty list yields one VIEW_EMPTY row, a null entry yields the progress row, and any
         * other entry yields an order row.
         */
        override fun getItemViewType(position: Int): Int {
            val list = data
            if (list == null || list.size == 0) {
                return VIEW_EMPTY
            }

            return if (data!![position] != null) VIEW_ITEM else VIEW_PROG
        }

        /**
         * A null list gives 0 rows, an empty list gives 1 row for the empty state, and otherwise
         * there is one row per entry, including a trailing null progress row.
         */
        override fun getItemCount(): Int {
            var list = data
            if (list == null) {
                return 0
            }

            list = data
            return if (list!!.size == 0) {
                1
            } else data!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val viewHolder : androidx.recyclerview.widget.RecyclerView.ViewHolder
            // create a new view
            val inflater = LayoutInflater.from(parent.context)

            if (viewType == VIEW_ITEM) {
                val v = inflater.inflate (R.layout.list_order, parent, false)
                viewHolder = OrderHolder(v)
            } else if (viewType == VIEW_PROG) {
                val v = inflater.inflate (R.layout.progressbar, parent, false)
                viewHolder = ProgressViewHolder(v)
            } else {
                val v = inflater.inflate(R.layout.list_empty, parent, false)
                viewHolder = EmptyHolder(v)
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val list = data
            if (list == null) {
                return
            }

            if (holder is OrderHolder) {
                val order = data!![position]

                // A missing or non-numeric total, such as "abc", is shown as 0.0 baht.
                val amount = order?.total?.toDoubleOrNull()
                if(amount != null)
                    holder.amount.text = "${Center.baht(amount)}"
                else {
                    holder.amount.text = "${Center.baht(0.0)}"
                }

                val ship = order?.ship
                // Only ship value "0" gets the truck icon; any other value, including null, gets
                // the ship icon.
                if(ship == "0") //รถ
                {
                    holder.image.setImageResource(R.drawable.delivery_truck)
                }
                else
                {
                    holder.image.setImageResource(R.drawable.ship)
                }

                holder.no.text = order?.no
                holder.quote.text = Center.getResource(activity!!.applicationContext, "remark_for_this_order") + ": " + order?.quote
                holder.amountShop.text = Center.getResource(activity!!.applicationContext, "amount_shop") + ": " + order?.amount_shop
                holder.datetime.text = "${order?.create_date} ${order?.create_time}"
                holder.status.text = order?.status_txt
                // A missing status is mapped as "0" when choosing the background.
                holder.status.setBackgroundResource(Center.getStatusOrder(order?.status ?: "0"))

                // A missing tracking or warehouse number is shown as "0".
                holder.track.text = Center.getResource(activity!!.applicationContext, "no_tracking") + ": " + (order?.no_track ?: "0")
                holder.no_warehouse.text = Center.getResource(activity!!.applicationContext, "no_warehouse") + ": " + (order?.no_warehouse ?: "0")

                //------- click item -------//
                holder.card.setOnClickListener {
                    val intent = Intent(activity!!.applicationContext, OrderDetailActivity::class.java)
                    // The clicked order is passed under the "product" key, and the result comes
                    // back to onActivityResult with START_ACTIVITY_CODE.
                    intent.putExtra("product", order as Parcelable?)
                    startActivityForResult(intent,START_ACTIVITY_CODE)
                }

            } else if (holder is ProgressViewHolder) {
                // Progress rows come from null entries, which appear only while a next page is
                // loading.
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_order)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "goto_cart_for_order")
                holder.action.setOnClickListener {
                    //move to cart for products
                    val intent = Intent(activity!!.applicationContext, CartActivity::class.java)
                    startActivityForResult(intent, 99)

                }
            }
        }

    }

    /**
     * Holds the views of one order row, found once when the holder is created.
     */
    class OrderHolder(itemView : View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
    {
        val card = itemView.mCard as CardView

        val no = itemView.mNo as TextView
        val image = itemView.mImageShip as ImageView
        val quote = itemView.mQuote as TextView
        val amountShop = itemView.mShopAmount as TextView
        val status = itemView.mStatus as TextView
        val datetime = itemView.mDateTime as TextView
        val amount = itemView.mAmount as TextView

        val track = itemView.mTrackAmount as TextView
        val no_warehouse = itemView.mNoWarehouse as TextView
    }

    companion object
    {
        const val START_ACTIVITY_CODE = 0
    }
}
