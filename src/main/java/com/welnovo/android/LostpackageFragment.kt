/*
 * Shows a paged, pull-to-refresh list of lost-package records fetched from the server, filtered by
 * a search text and a tab value. The fragment owns the paging state in page, isLoading and
 * isLastPage, and the scroll listener and load share it. Scrolling near the end bumps the page,
 * appends a null progress row and calls load. Load replaces the list on page 1, or strips the
 * progress row and appends on later pages. A swipe refresh or an OK result from the detail screen
 * restarts at page 1. The inner adapter turns a null list into no rows, an empty list into one
 * empty-state row, and null entries into progress rows.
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

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.extensions.PaginationScrollListener
import com.welnovo.android.extensions.dropLoadingRow
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Lostpackage
import com.welnovo.android.models.LostpackageBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import kotlinx.android.synthetic.main.fragment_lostpackage.view.*

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LostpackageFragment : FragmentCustom() {

    /**
     * Filter tab; its value is joined to the search text in every request.
     */
    private lateinit var type: TypeTab
    private lateinit var mLostpackageAdapter: LostpackageAdapter
    private var yuan: String? = null
    /**
     * Paging flags read by the scroll listener: isLoading blocks a second page request while one
     * is in flight, and isLastPage stops further paging.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * When set true before the view is created, the first page loads at once with the refresh
     * spinner shown; otherwise the list stays empty until a swipe.
     */
    var isLoadFirst = false
    /**
     * Page number sent with each request; load treats 1 as the start of a fresh list.
     */
    var page = 1
    private var txtReamin = ""
    var search = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_lostpackage, container, false)
        // Arguments must be present; without a "type" parcelable the tab falls back to a default
        // whose value is "-2".
        this.type = this.arguments!!.getParcelable("type") ?: TypeTab("ทั้งหมด", "-2")
        txtReamin = Center.getResource(this.activity!!.applicationContext, "remain")

        setRecycle(view)

        // Pull-to-refresh rereads the currency label and restarts from page 1; the spinner is
        // stopped in the load callback.
        view.swipe_container.setOnRefreshListener {
            setupView()
            refreshItems()
        }

        if (isLoadFirst) {
            view.swipe_container.isRefreshing = true
            this.load {
                onItemsLoadComplete()
            }
        }
        return view
    }
    fun setupView() {
        yuan = Center.getResource(this.activity!!.applicationContext, "cn_currency")
    }
    fun setRecycle(view: View) {
        // The adapter starts with a null list, so it shows zero rows until the first load replaces
        // the list.
        mLostpackageAdapter = LostpackageAdapter(null,context!!)
        view.mRecyclerView.adapter = mLostpackageAdapter
        view.mRecyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext)
        view.mRecyclerView.addOnScrollListener(object : PaginationScrollListener(view.mRecyclerView.layoutManager as LinearLayoutManager) {

            override fun isLastPage(): Boolean
                = this@LostpackageFragment.isLastPage

            override fun isLoading(): Boolean
                = this@LostpackageFragment.isLoading

            override fun loadMoreItems() {
                // Set before the page bump so the listener does not fire another request for the
                // same scroll.
                this@LostpackageFragment.isLoading = true
                page += 1

                // null entry shows the progress row while the next page loads
                mLostpackageAdapter.data?.add(null)
                mLostpackageAdapter.notifyItemInserted(mLostpackageAdapter.data!!.size - 1)
                // A page that did not come (network failure, server error) still has its progress
                // row last: the row goes and the page is asked for again on the next scroll.
                load {
                    this@LostpackageFragment.isLoading = false
                    if (page > 1 && mLostpackageAdapter.dropLoadingRow(mLostpackageAdapter.data)) page -= 1
                }
            }
        })
    }
    fun setSwipe(isRefreshing: Boolean) {
        view?.swipe_container?.isRefreshing = isRefreshing
    }
    /**
     * Resetting to page 1 makes load discard the current rows instead of appending, and isLastPage
     * is recomputed from the new response.
     */
    fun refreshItems() {
        page = 1
        load {
            onItemsLoadComplete()
        }
    }
    fun onItemsLoadComplete() {
        view?.swipe_container?.isRefreshing = false
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for the detail screen's request code refreshes the list.
        if (requestCode == START_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * The callback runs once for every outcome (network failure, unsuccessful response, missing
     * body, server error flag or success), so callers can clear their spinners and loading flags.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            // The query packs the search text and the tab value into one string; for example,
            // search "" with tab "-2" gives "|-2".
            val sendSearch = SendSearch(search + "|" + type.value, page.toString())
            // Without a logged-in user id, the request is sent with user "0".
            ApiInterface.getClient().getLostpackage(user = Center.getUserIdLogin(activity!!.applicationContext) ?: "0", data = sendSearch).enqueue(object : Callback<LostpackageBean> {
                override fun onFailure(call: Call<LostpackageBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }
                override fun onResponse(call: Call<LostpackageBean>, response: Response<LostpackageBean>) {
                    val feedBean = response.body()
                    if (feedBean != null && response.isSuccessful) {

                        // A server-side error leaves the list unchanged and only shows the
                        // message, and only if the fragment is still attached to an activity.
                        if (feedBean.isError) {
                            activity?.let { Center.showMessage(it, feedBean.message) }
                        } else {
                            if (mLostpackageAdapter.data != null && page != 1) {
                                // drop the progress row added by loadMoreItems
                                if (mLostpackageAdapter.data!!.size > 0) {
                                    mLostpackageAdapter.data!!.removeAt(mLostpackageAdapter.data!!.size - 1)
                                }
                            } else {
                                // Page 1, or no list yet, starts a fresh list, which drops the old
                                // rows and any progress row.
                                mLostpackageAdapter.data = ArrayList()
                                mLostpackageAdapter.data!!.clear()
                            }

                            // A full page is 10 records; any other count, such as 7 or 0, marks
                            // this as the last page, so scrolling stops requesting more.
                            isLastPage = if (feedBean.obj.size == 10) false else true
                            mLostpackageAdapter.data!!.addAll(feedBean.obj)
                            // Full rebind, because both a removal and an append may have happened.
                            mLostpackageAdapter.notifyDataSetChanged()
                        }
                        callback()

                    } else {
                        callback()

                    }
                }
            })
        }
    }

    /**
     * Adapter over a nullable list whose null entries are progress rows. It reads the fragment's
     * activity for resources and starts screens for results on the fragment.
     */
    inner class LostpackageAdapter(var data: MutableList<Lostpackage?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type codes; VIEW_EMPTY is returned only when the list exists but is empty.
         */
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0
        private val VIEW_EMPTY = -1


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (this.data == null) return

            if (holder is LostpackageHolder) {
                val lostpackage = this.data!![position]

                holder.date.text = lostpackage?.create_date
                holder.time.text = lostpackage?.create_time
                holder.num.text = lostpackage?.lost_no
                holder.numbuy.text = lostpackage?.order_no
                holder.detail.text = lostpackage?.submit_remark
                // The amount is shown as the currency label, a space and the cashback value, e.g.
                // the label followed by " 50".
                holder.no.text = Center.getResource(activity!!.applicationContext, "cn_currency") + " " + lostpackage?.cashback
                // The placeholder is set first so a recycled row does not keep the previous image
                // while Glide loads the new one.
                holder.img.setImageResource(R.drawable.placeholder_image)
                Glide.with(activity!!.applicationContext).load(lostpackage?.path_image).into(holder.img)
                // The viewer opens only when the record's image field is non-empty, although the
                // thumbnail and the viewer both use path_image.
                holder.img.setOnClickListener { view ->
                    view.isEnabled = false
                    if (lostpackage?.image ?: "" != "") {
                        ViewerImage(lostpackage?.path_image, view)
                    }
                    view.isEnabled = true
                }

                holder.dayk.text = lostpackage?.mod_date
                holder.status.text = lostpackage?.status_

                holder.card.setOnClickListener {
                    // The click can arrive after the list has changed, so positions past the end
                    // and the no-position value -1 of a row being removed are ignored.
                    if (this.data == null || holder.adapterPosition < 0 || holder.adapterPosition >= this.data!!.size) return@setOnClickListener

                    // The record is read by the adapter position at click time, not the position
                    // at bind time, so it matches the row's current place in the list.
                    val selected = this.data!![holder.adapterPosition]

                    val intent = Intent(activity!!.applicationContext, LostpackageDetailActivity::class.java)
                    // The record is passed as a Parcelable under "product"; the result returns to
                    // onActivityResult with START_ACTIVITY_CODE.
                    intent.putExtra("product", selected as Parcelable?)
                    (this@LostpackageFragment).startActivityForResult(intent, START_ACTIVITY_CODE)
                }

                if (lostpackage?.status != null) {
                    holder.status.setBackgroundResource(Center.getStatus(lostpackage.status))
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_lostpackge)
                holder.text.text = Center.getResource(activity!!.applicationContext, "no_data")
                holder.action.text = Center.getResource(activity!!.applicationContext, "lost_package_new")
                holder.action.setOnClickListener {
                    val intent = Intent(activity!!.applicationContext, LostpackageCreateActivity::class.java)
                    // Request code 99 does not match START_ACTIVITY_CODE, so returning from the
                    // create screen does not refresh the list through onActivityResult.
                    this@LostpackageFragment.startActivityForResult(intent, 99)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // An empty list reports one row from getItemCount, and position 0 then maps to
            // VIEW_EMPTY.
            if (data == null || data!!.size == 0) return VIEW_EMPTY
            return if (data!![position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int {
            // A null list gives 0 rows and an empty list gives 1 row for the empty state;
            // otherwise there is one row per entry, progress rows included.
            return if (data == null) 0 else if (data!!.size == 0) 1 else data!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder: RecyclerView.ViewHolder
            // Any type other than VIEW_ITEM and VIEW_PROG, which in practice is VIEW_EMPTY,
            // inflates the empty-state layout.
            if (viewType == VIEW_ITEM) {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_lostpackage, parent, false)
                holder = LostpackageFragment.LostpackageHolder(itemView)
            } else if (viewType == VIEW_PROG) {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                holder = ProgressViewHolder(itemView)
            } else {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                holder = EmptyHolder(itemView)
            }
            return holder
        }
    }

    /**
     * Looks up each row's views once when the row is created, so binding only sets text, images
     * and listeners.
     */
    class LostpackageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card : CardView = itemView.findViewById(R.id.mCard) as CardView
        val date: TextView = itemView.findViewById<View>(R.id.mlosdate) as TextView
        val time: TextView = itemView.findViewById<View>(R.id.mlostime) as TextView
        val status: TextView = itemView.findViewById<View>(R.id.mlosStatus) as TextView
        val num: TextView = itemView.findViewById<View>(R.id.mlosnumber) as TextView
        val numbuy: TextView = itemView.findViewById<View>(R.id.mlos1) as TextView
        val no: TextView = itemView.findViewById<View>(R.id.mlos2) as TextView
        val dayk: TextView = itemView.findViewById<View>(R.id.mlos3) as TextView
        val detail: TextView = itemView.findViewById<View>(R.id.mlos4) as TextView
        val img: ImageView = itemView.findViewById<View>(R.id.mlosAttachment) as ImageView
    }

    companion object {
        /**
         * Request code for the detail screen; onActivityResult refreshes only when this code comes
         * back with RESULT_OK.
         */
        const val START_ACTIVITY_CODE = 0
    }
}
