/*
 * Builds a home screen that shows a banner pager, a grid of menu entries, a rate list and two
 * lists of product types, and lets the user search by pasting text into a field. onCreateView
 * builds the adapters over the fragment's own lists and attaches each to its RecyclerView or
 * ViewPager. It then hands a deferred action to loadRole and runs setViews and setEvents, which
 * fill the labels and listeners. Loaders such as loadRate update the screen by clearing and
 * refilling an adapter's list in place before notifying it, so each adapter keeps the same backing
 * list. Shimmer placeholders run from onResume to onPause, and the rate shimmer is hidden once
 * rates arrive.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.models.EventPageType
import com.welnovo.android.models.MenuItem
import com.welnovo.android.models.ProductType
import com.welnovo.android.models.SettingItem
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each adapter is built over one of the lists below and keeps that same ArrayList object as its
 * data. Code that changes a list must call the matching adapter's notify method for the screen to
 * follow.
 */
class MenuFragment : FragmentCustom() {
    /**
     * Reading this lateinit adapter before onCreateView has run throws
     * UninitializedPropertyAccessException. It is internal so that helper classes in the module,
     * such as the menu click listener, can reach it.
     */
    internal lateinit var mMenuAdapter: MenuAdapter
    private lateinit var mRateAdapter: RateAdapter
    /**
     * onCreateView replaces this list with a single Mall banner page before building the pager
     * adapter.
     */
    private var listEventView = ArrayList<View>()
    private lateinit var mEventAdapter: EventAdapter
    private val listMenu = ArrayList<MenuItem>()
    private val listRate = ArrayList<SettingItem>()


    /**
     * Entries may be null, and RateCarAdapter reads each field with safe calls, so a null entry
     * binds null text into every cell.
     */
    private val lisRateCar = ArrayList<ProductType?>()
    private val listShip = ArrayList<ProductType?>()
    /**
     * Both fields use RateCarAdapter: mShipAdapter shows listShip in mlateship, and
     * mRateCarAdapter shows lisRateCar in mlatecar.
     */
    internal lateinit var mShipAdapter: RateCarAdapter
    internal lateinit var mRateCarAdapter: RateCarAdapter
    /**
     * Set by the walkthrough's close button, cleared when the walkthrough starts.
     */
    var isSkip = false

    /**
     * Builds every adapter before any RecyclerView is wired, because the loaders started through
     * loadRole reach the adapters through these fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_menu, container, false)
        // activity!! throws if the fragment is not attached. The adapters get the application
        // context rather than the activity.
        mMenuAdapter = MenuAdapter(listMenu, activity!!.applicationContext)
        mRateAdapter = RateAdapter(listRate, activity!!.applicationContext)
        mRateCarAdapter = RateCarAdapter(lisRateCar, activity!!.applicationContext)
        mShipAdapter = RateCarAdapter(listShip, activity!!.applicationContext)
        // The pager always starts with exactly one page, the Mall banner built by createPageView.
        listEventView = arrayListOf(createPageView(EventPageType.Mall))
        mEventAdapter = EventAdapter(listEventView)
        val viewPager = view.findViewById(R.id.viewPagerEvent) as ViewPager
        viewPager.setAdapter(mEventAdapter)
        mEventAdapter.notifyDataSetChanged()
        (view.findViewById(R.id.mlateship) as RecyclerView).setAdapter(mShipAdapter)
        (view.findViewById(R.id.mlateship) as RecyclerView).setLayoutManager(LinearLayoutManager(activity!!.applicationContext))
        (view.findViewById(R.id.mlateship) as RecyclerView).setNestedScrollingEnabled(false)
        (view.findViewById(R.id.mlatecar) as RecyclerView).setAdapter(mRateCarAdapter)
        (view.findViewById(R.id.mlatecar) as RecyclerView).setLayoutManager(LinearLayoutManager(activity!!.applicationContext))
        (view.findViewById(R.id.mlatecar) as RecyclerView).setNestedScrollingEnabled(false)
        (view.findViewById(R.id.mListMenu) as RecyclerView).setAdapter(mMenuAdapter)
        (view.findViewById(R.id.mListMenu) as RecyclerView).setLayoutManager(GridLayoutManager(activity!!.applicationContext, 4))
        (view.findViewById(R.id.mListMenu) as RecyclerView).setNestedScrollingEnabled(false)
        (view.findViewById(R.id.mListRate) as RecyclerView).setAdapter(mRateAdapter)
        (view.findViewById(R.id.mListRate) as RecyclerView).setLayoutManager(LinearLayoutManager(activity!!.applicationContext))
        (view.findViewById(R.id.mListRate) as RecyclerView).setNestedScrollingEnabled(false)


        // loadRole runs this action on the main thread once the role reply is in. It therefore runs
        // only after onCreateView has returned, so setViews has already created progressDialog and
        // requireView() works inside the loaders.
        loadRole(OnCreateViewAction(this, view))

        setViews(view)
        // Listeners are attached after setViews, so progressDialog already exists when a search
        // can first be started.
        setEvents(view)
        return view
    }

    /**
     * view.post queues the runnable on the main thread, so it runs after the current work, once
     * the view can be measured and laid out.
     */
    internal fun startSpotlight(view: (View)) {
        view.post(SpotlightRunnable(this, view))
    }

    internal fun setSpotlight(view: View) {
        // The intro request is made only while Center reports the instruction as not yet shown.
        if (!Center.isShowInstructionAlready) {
            val client = ApiInterface.getClient()
            val call = client.getIntro()
            // The callback gets both the fragment and the view, so it can act on the screen once
            // the intro reply arrives.
            call.enqueue(SpotlightCallback(this, view))
        }
    }

    /**
     * Fills the labels from Center.getResource and hides each info card whose configured value is
     * empty.
     */
    private fun setViews(view: View) {
        // progressDialog must exist before any network callback runs. Those callbacks dismiss it,
        // and loadProduct shows it.
        progressDialog = SpotsDialog.Builder().setContext(activity).setTheme(R.style.DialogCustom).build()
        (view.findViewById(R.id.mRate) as TextView).setText(Center.getResource(activity!!.applicationContext, "rate_today"))
        (view.findViewById(R.id.txtSearch) as EditText).setHint(Center.getResource(activity!!.applicationContext, "put_link"))
        (view.findViewById(R.id.txt_lot_head) as TextView).setText(Center.getResource(activity!!.applicationContext, "lot_today"))
        // The four values are read once here. The click listeners keep these copies, so later
        // changes to the resources do not reach them.
        val address = Center.getResource(activity!!.applicationContext, "cn_address_value")
        val tel = Center.getResource(activity!!.applicationContext, "cn_tel_value")
        val isShowTelCn = Center.getResource(activity!!.applicationContext, "is_show_cn_tel")
        val craft = Center.getResource(activity!!.applicationContext, "how_to_cal_wood_protect_value")
        // An empty address hides the whole card. The card's click listener gets both the address
        // and the phone number, even when the phone card below is hidden.
        if (address.length == 0) {
            (view.findViewById(R.id.cardAddress) as CardView).setVisibility(View.GONE)
        } else {
            (view.findViewById(R.id.tv_cn_address) as TextView).setText(Center.getResource(activity!!.applicationContext, "cn_address"))
            (view.findViewById(R.id.tv_cn_address_value) as TextView).setText(address)
            (view.findViewById(R.id.cardAddress) as CardView).setOnClickListener(ContactClickListener(this, address, tel))
        }

        // The card is hidden when the craft text is empty; otherwise tapping it copies that text.
        if (craft.length == 0) {
            (view.findViewById(R.id.cardCraft) as CardView).setVisibility(View.GONE)
        } else {
            (view.findViewById(R.id.tv_carft) as TextView).setText(Center.getResource(activity!!.applicationContext, "how_to_cal_wood_protect"))
            (view.findViewById(R.id.tv_carft_value) as TextView).setText(craft)
            (view.findViewById(R.id.cardCraft) as CardView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (activity != null) {
                        // The null check covers clicks that arrive after the fragment has been
                        // detached from its activity.
                        Center.copyText(activity!!.applicationContext, craft)
                        Center.showDialogCopy(activity!!, activity!!.applicationContext)
                    }
                }
            })
        }

        // The phone card shows only when the flag is non-empty and not "0". For example, "1" shows
        // it and "" or "0" hide it. The phone value itself is not checked for emptiness.
        if (isShowTelCn.length == 0 || isShowTelCn == "0") {
            (view.findViewById(R.id.cardTelCn) as CardView).setVisibility(View.GONE)
        } else {
            (view.findViewById(R.id.tv_tel_cn) as TextView).setText(Center.getResource(activity!!.applicationContext, "cn_tel"))
            (view.findViewById(R.id.tv_tel_cn_value) as TextView).setText(tel)
            (view.findViewById(R.id.cardTelCn) as CardView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (activity != null) {
                        Center.copyText(activity!!.applicationContext, tel)
                        Center.showDialogCopy(activity!!, activity!!.applicationContext)
                    }
                }
            })
        }


    }

    /**
     * Both search triggers call loadProduct(false), so a search started by the user is never
     * treated as part of the spotlight walkthrough.
     */
    private fun setEvents(view: View) {
        (view.findViewById(R.id.calc_clear_txt_Prise) as Button).setOnClickListener(View.OnClickListener {
            (view.findViewById(R.id.txtSearch) as EditText).setText("")
        })

        (view.findViewById(R.id.txtSearch) as EditText).setOnEditorActionListener { _, _, _ ->
            loadProduct(false)
            // Returning true marks any editor action (search, done or enter) as handled, so the
            // keyboard action always starts a search.
            true
        }

        (view.findViewById(R.id.mButtonSearch) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Same path as the keyboard action.
                loadProduct(false)
            }
        })

    }

    /**
     * Stays null until setViews builds it. The safe call in loadProduct skips showing it while it
     * is null.
     */
    var progressDialog: AlertDialog? = null

    /**
     * The dialog is shown from the main thread after a hop to a background task. The request is
     * then built and enqueued on the calling thread without waiting for the dialog.
     */
    fun loadProduct(isSpotlight: Boolean) {
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        // view!! throws if the fragment's view is gone. The field text is sent exactly as typed,
        // including an empty string.
        val product = SendProduct((view!!.findViewById(R.id.txtSearch) as EditText).text.toString())
        val client = ApiInterface.getClient()
        val call = client.getProduct(data = product)
        // isSpotlight travels into LoadProductRequest, so the reply handling can tell a
        // walkthrough search from a user search.
        call.enqueue(LoadProductRequest(this, isSpotlight))
    }

    /**
     * Does nothing if the fragment has no activity. Otherwise the callback never runs on the
     * caller's stack; it runs on the main thread later, once the stored login and the role are loaded.
     */
    private fun loadRole(callback: () -> Unit) {
        if (activity == null) return
        // LoadRoleAction gets the fragment and the callback to run once its work is done.
        doAsync(LoadRoleAction(this, callback))
    }

    /**
     * The callback reaches the fragment only through menuFragment. Every view lookup is null-safe,
     * because the reply may arrive after the view has been destroyed.
     */
    internal fun loadRate(menuFragment: MenuFragment) {
        val client = ApiInterface.getClient()
        val call = client.getRateAll()
        call.enqueue(object : Callback<SettingsBean> {
            // A failure is only logged, so the rate shimmer keeps running and the list stays as it
            // was.
            override fun onFailure(call: Call<SettingsBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<SettingsBean>, response: Response<SettingsBean>) {
                val settingsBean = response.body()
                // A null body or a non-2xx reply is dropped without any message.
                if (settingsBean != null && response.isSuccessful) {
                    if (settingsBean.isError) {
                        // Shown only while the fragment still has an activity when the reply arrives.
                        menuFragment.activity?.let { Center.showMessage(it, settingsBean.message) }
                    } else {
                        // Clearing and refilling the adapter's list, rather than replacing it,
                        // keeps listRate and mRateAdapter.data the same object.
                        menuFragment.mRateAdapter.data.clear()
                        val list = Center.setRate(settingsBean.obj)
                        menuFragment.mRateAdapter.data.addAll(list)
                        menuFragment.mRateAdapter.notifyDataSetChanged()
                        (menuFragment.view?.findViewById(R.id.mRateShimmerViewContainer) as? ShimmerFrameLayout)?.stopShimmer()
                        (menuFragment.view?.findViewById(R.id.mRateShimmerViewContainer) as? ShimmerFrameLayout)?.setVisibility(View.GONE)
                    }
                }
            }
        })
    }

    /**
     * Starts two separate background tasks, one for the progress display and one for the lot
     * request.
     */
    internal fun loadLotToday() {
        doAsync(LoadLotTodayProgress(this))
        doAsync(LoadLotTodayRequest(this))
    }

    internal fun loadRateCar() {
        doAsync(RateCarLoader(this))
    }

    /**
     * requireView() throws if the view is missing. The safe casts skip a container that is absent
     * or of another type.
     */
    override fun onResume() {
        super.onResume()
        (requireView().findViewById(R.id.mMenuShimmerViewContainer) as? ShimmerFrameLayout)?.startShimmer()
        (requireView().findViewById(R.id.mRateShimmerViewContainer) as? ShimmerFrameLayout)?.startShimmer()
    }

    /**
     * The shimmers are stopped before super.onPause(), while the view is still available.
     */
    override fun onPause() {
        (requireView().findViewById(R.id.mMenuShimmerViewContainer) as? ShimmerFrameLayout)?.stopShimmer()
        (requireView().findViewById(R.id.mRateShimmerViewContainer) as? ShimmerFrameLayout)?.stopShimmer()
        super.onPause()
    }

    /**
     * Inner class, so bindings can use the fragment's activity. The fragment getter exposes the
     * enclosing fragment to MenuAdapterClickListener.
     */
    internal inner class MenuAdapter(val data: ArrayList<MenuItem>, val context: Context) : RecyclerView.Adapter<MenuHolder>() {
        val fragment get() = this@MenuFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
            return MenuHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_menu, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: MenuHolder, position: Int) {
            val item = data[position]
            holder.title.setText(item.resource)
            holder.badge.setText(Center.getNotification(item.name))
            // The badge is hidden when Center.getNotification returns empty text for the item's
            // name, and shown for any other text.
            holder.badge.setVisibility(if (holder.badge.text == "") View.GONE else View.VISIBLE)
            // Glide is given the application context, so the image load follows the application's
            // lifecycle and not the fragment's. activity!! throws if the fragment is detached
            // during binding.
            Glide.with(activity!!.applicationContext).load(item.image).into(holder.image)
            // A new listener is set on every bind, because holders are recycled across positions.
            holder.itemView.setOnClickListener(MenuAdapterClickListener(this, item))
        }
    }

    /**
     * Looks up the three child views once per holder, so binding does not repeat findViewById.
     */
    internal class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById(R.id.textview) as TextView
        val image = itemView.findViewById(R.id.imageview) as ImageView
        val badge = itemView.findViewById(R.id.mBadge) as TextView

    }

    internal inner class RateAdapter(val data: MutableList<SettingItem>, val context: Context) : RecyclerView.Adapter<RateHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateHolder {
            return RateHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_rate, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: RateHolder, position: Int) {
            val item = data[position]
            holder.title.setText(item.resource)
            holder.value.setText(Center.baht(item.value))
            // item.image!! throws if a rate item has no image resource.
            holder.image.setImageResource(item.image!!)
        }
    }

    internal class RateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById(R.id.tvTitle) as TextView
        val value = itemView.findViewById(R.id.tvValue) as TextView
        val image = itemView.findViewById(R.id.imageView) as ImageView
    }

    /**
     * Shared by the ship and car rate lists; each instance shows only the list it was built with.
     */
    inner class RateCarAdapter(val data: MutableList<ProductType?>, val context: Context) : RecyclerView.Adapter<RateCarHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateCarHolder {
            return RateCarHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_rate_car, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: RateCarHolder, position: Int) {
            val item = data[position]
            holder.ora.setText(item?.name)
            holder.typesent.setText(item?.desc)
            holder.kg.setText(item?.sale_kg)
            holder.q.setText(item?.sale_cubic)
        }
    }

    inner class RateCarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ora = itemView.findViewById(R.id.rcar1) as TextView
        val typesent = itemView.findViewById(R.id.rc2) as TextView
        val kg = itemView.findViewById(R.id.rc3) as TextView
        val q = itemView.findViewById(R.id.rc5) as TextView

    }

    /**
     * The context is null when the fragment is detached. Padding values are in pixels, not dp.
     */
    private fun createPageView(pageType: EventPageType): View {
        val context = activity?.applicationContext
        val mLayout = LinearLayout(context)
        val mImage = (ImageView(context))
        mLayout.setBackgroundResource(R.color.colorWhite)
        mLayout.setPadding(16, 0, 16, 0)
        mImage.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        mImage.setPadding(16, 0, 16, 0)
        mImage.setBackgroundResource(R.color.colorWhite)
        // Only the Mall type gets a click action; any other type yields a plain image page.
        when (pageType) {
            EventPageType.Mall -> {
                mImage.setImageResource(R.drawable.mall_banner)
                mLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        view.isEnabled = false
                        val intent = Intent(activity, MallActivity::class.java)
                        // Request code 99 tags the MallActivity result when it comes back to this
                        // fragment.
                        startActivityForResult(intent, 99)
                        view.isEnabled = true
                    }
                })
            }
            else -> {
            }
        }
        mLayout.addView(mImage)
        return mLayout
    }

    /**
     * Holds pre-built page views. instantiateItem adds the same view object each time, and
     * destroyItem removes it, so a page can be added again later.
     */
    inner class EventAdapter(private val viewList: ArrayList<View>) : PagerAdapter() {

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val view = viewList[position]
            collection.addView(view)
            return view
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return viewList.size
        }

        // Pages are always recreated on notifyDataSetChanged
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * The key returned by instantiateItem is the view itself, so an identity check is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }
}
