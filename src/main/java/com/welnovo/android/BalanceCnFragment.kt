/*
 * Shows balance entries in tabs, one per balance type, with a ViewPager whose pages are
 * BalanceFragment instances cached by position. onCreateView builds the pager adapter and starts
 * loadData. loadData fetches the types from the API, puts an "All" entry first and, on success,
 * creates one tab per type and binds the adapter through setupTabs. The balanceType list is shared
 * state: tab order, page count, titles and each page's "type" argument all index into it, so it
 * must be filled before the adapter is attached. load pushes the current search text to every
 * cached page and reloads only the visible one.
 */
package com.welnovo.android

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceLoad
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.models.BalanceType
import com.welnovo.android.models.BalanceTypeBean
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.fragment_balance_cn.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BalanceCnFragment : FragmentCustom() {
    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Set by callers before load. It is copied into every cached page, not only the visible one.
     */
    var search = ""
    private val balanceType = ArrayList<BalanceType>()

    /**
     * Keyed by pager position. An entry is replaced when it is missing or its fragment is
     * detached.
     */
    private var mBalanceFragment: HashMap<Int, BalanceFragment> = HashMap()
    /**
     * Stays -1 until a page is built. After that it holds the position built or loaded most
     * recently, which may be an offscreen neighbour rather than the visible page.
     */
    private var position_current = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_balance_cn, container, false)
        // Set up the ViewPager with the sections adapter.
        val mViewPager = rootView.findViewById(R.id.container) as ViewPager
        // Keeps two pages on each side of the current one alive, so up to five BalanceFragment
        // instances stay attached at once.
        mViewPager.offscreenPageLimit = 2
        // Create the adapter that will return a fragment for each of the
        // sections.
        mSectionsPagerAdapter = SectionsPagerAdapter(childFragmentManager)
        loadData()
        return rootView
    }

    private fun loadData() {
        // The background block is empty, so the work runs on the UI thread. The view may already
        // be gone by then.
        doAsync {
            uiThread {
                // ui related task, run after task finish
                val root = view ?: return@uiThread
                root.tabs.removeAllTabs()
                // Clearing first stops a repeated load from stacking duplicate types after the
                // "All" entry.
                balanceType.clear()
                // This entry always sits at index 0, so tab i, page i and balanceType[i] refer to
                // the same type.
                balanceType.add(BalanceType(null, null, "-2", "0", null, null, "All"))
                ApiInterface.getClient().getBalanceType().enqueue(object : Callback<BalanceTypeBean> {
                    override fun onFailure(call: Call<BalanceTypeBean>, t: Throwable) {
                        Log.e("feed_network", t.message.toString())
                    }

                    override fun onResponse(call: Call<BalanceTypeBean>, response: Response<BalanceTypeBean>) {
                        val bean = response.body()
                        if (bean != null && response.isSuccessful) {
                            // On a server-reported error only the message is shown. No tabs are
                            // added and the adapter is not attached.
                            if (bean.isError) {
                                this@BalanceCnFragment.activity?.let { Center.showMessage(it, bean.message) }
                            } else {
                                // The response can arrive after the fragment's view is destroyed.
                                // In that case nothing is added.
                                val view = view ?: return
                                balanceType.addAll(bean.obj)
                                for (type in balanceType) {
                                    val tab = view.tabs.newTab()
                                    tab.text = type.name
                                    view.tabs.addTab(tab)
                                }
                                setupTabs()
                                // Makes the pager re-read getCount, which now equals 1 plus the
                                // number of fetched types.
                                mSectionsPagerAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                })
            }
        }
    }


    fun load() {
        // requireView throws if load runs before onCreateView or after the view is destroyed.
        val mViewPager = requireView().findViewById(R.id.container) as ViewPager
        position_current = mViewPager.currentItem
        for (o in mBalanceFragment)
            o.value.search = search
        // Resetting to page 1 restarts paging for the new search text.
        mBalanceFragment[position_current]?.page = 1
        mBalanceFragment[position_current]?.search = search
        mBalanceFragment[position_current]?.isLoading = true
        mBalanceFragment[position_current]?.setSwipe(true)
        // The searched page is kept for the callback: getItem moves position_current when a new
        // page is built meanwhile.
        val fragment = mBalanceFragment[position_current]
        fragment?.load {
            fragment.isLoading = false
            fragment.onItemsLoadComplete()
        }
    }

    internal fun setupTabs() {
        val mViewPager = requireView().findViewById(R.id.container) as ViewPager
        mViewPager.adapter = mSectionsPagerAdapter
        mViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(requireView().tabs))

        requireView().tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(mViewPager))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.action_cart -> true
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Example: if page 2 was cached but is now detached, a fresh fragment is made with
            // isLoadFirst true. A still-attached cached page gets isLoadFirst false instead.
            if (!mBalanceFragment.containsKey(position) || mBalanceFragment[position] == null || mBalanceFragment[position]!!.isDetached) {
                mBalanceFragment[position] = BalanceFragment()
                mBalanceFragment[position]?.typeLoad = BalanceLoad.CN
                mBalanceFragment[position]?.isLoadFirst = true
            } else mBalanceFragment[position]?.isLoadFirst = false
            val bundle = Bundle()
            // Each call rebuilds the arguments from balanceType, so the page always receives the
            // type at its own index.
            bundle.putParcelable("type", balanceType[position])
            mBalanceFragment[position]?.arguments = bundle
            position_current = position
            return mBalanceFragment[position]!!
        }

        override fun getPageTitle(position: Int): CharSequence = balanceType[position].name

        override fun getCount(): Int {
            return balanceType.size
        }
    }


}
