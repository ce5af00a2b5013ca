/*
 * Shows a tabbed list of exports, one tab per ExportType, using a ViewPager whose ExportFragment
 * pages are cached in mExportFragment by position. onCreate creates the adapter first, then
 * loadData fills exportTypes and attaches the adapter to the pager. The search action sends the
 * text to every cached fragment but reloads only the current page, from page 1. The app bar menu
 * shows the cash balance and a cart badge read from Center.
 */
package com.welnovo.android

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ExportType
import kotlinx.android.synthetic.main.activity_export.*

class ExportActivity : AppCompatActivityCustom() {
    // Must exist before loadData runs, because setupTabs attaches this instance to the pager.
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private val exportTypes = ArrayList<ExportType>()
    /**
     * Cache of pager fragments keyed by tab position, which is also the index into exportTypes.
     */
    var mExportFragment: HashMap<Int, ExportFragment> = HashMap()

    // Written by both the search handler and getItem, so it may hold the last page the adapter
    // built rather than the visible tab.
    var position_current = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        setupWidget()
        loadData()
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupWidget() {
        // With three tabs, keeping two pages on each side means every page stays alive, so all
        // three cached fragments remain usable by search.
        container.offscreenPageLimit = 2
        mSearch.setOnEditorActionListener { _, _, _ ->
            hideKeyboard(this@ExportActivity)
            // Other cached fragments get the new text below but are not reloaded here.
            position_current = container.currentItem
            // Every cached fragment gets the current search text
            for (item in mExportFragment) {
                item.value.search = mSearch.text.toString()
            }

            val f = mExportFragment[position_current]
            if (f != null) {
                // Resets paging so the new search starts from its first page.
                f.page = 1
            }
            if (f != null) {
                f.search = mSearch.text.toString()
            }
            if (f != null) {
                f.isLoading = true
            }
            if (f != null) {
                f.setSwipe(true)
            }
            if (f != null) {
                // The callback ends the load of the fragment the search went to, whatever page
                // the adapter builds meanwhile.
                f.load {
                    f.isLoading = false
                    f.onItemsLoadComplete()
                }
            }
            // Returning true consumes the editor action.
            true
        }
    }

    private fun loadData() {
        runOnUiThread {
            // Tabs and types are cleared first so a repeated call rebuilds them without
            // duplicates.
            tabs.removeAllTabs()
            exportTypes.clear()

            // Insertion order is the tab and pager order; getItem and getPageTitle index this list
            // by position.
            exportTypes.add(ExportType("All", "-2"))

            exportTypes.add(ExportType("รอการส่ง", "2"))
            exportTypes.add(ExportType("ส่งสำเร็จ", "3"))

            for (item in exportTypes) {
                val tab = tabs.newTab()
                tab.text = item.name
                tabs.addTab(tab)
            }
            // The adapter is attached only once exportTypes is filled, so getCount returns 3 from
            // the start.
            setupTabs()
            mSectionsPagerAdapter?.notifyDataSetChanged()
        }
    }

    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter
        // The two listeners keep the tab strip and the pager in sync in both directions.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)
        var item = menu.findItem(R.id.action_cart)
        val cash = menu.findItem(R.id.action_cash)
        val actionView = item.actionView
        val mButton = actionView.findViewById<View>(R.id.action_button) as Button
        val count = item.actionView.findViewById<View>(R.id.cart_badge) as TextView
        item.actionView.setOnClickListener { presentActivity(it) }
        cash.setOnMenuItemClickListener {
            val bl = Intent(this@ExportActivity, BalanceActivity::class.java)
            startActivityForResult(bl, 99)
            true
        }
        mButton.setOnClickListener { presentActivity(it) }
        // The title is the currency text from resources, a space, then Center.cash().
        cash.title = Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()
        // A cart count of zero hides the badge rather than showing 0.
        if (Center.cart() == 0) {
            count.text = ""
            count.visibility = View.GONE
        } else {
            count.text = Center.cart().toString()
            count.visibility = View.VISIBLE
        }

        // The cart item is hidden unless the "order" permission is granted.
        item.isVisible = Center.checkPermission("order")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId


        if (id == R.id.action_cart) {
            // A cart selection is handled the same way as a tap on its action view.
            presentActivity(item!!.actionView)
        }

        return super.onOptionsItemSelected(item)
    }


    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {


        override fun getItem(position: Int): Fragment {
            // A new fragment is built when none is cached or the cached one is detached, and
            // isLoadFirst marks whether it is new.
            if (!mExportFragment.containsKey(position) || mExportFragment[position] == null || mExportFragment[position]?.isDetached == true) {
                mExportFragment[position] = ExportFragment()
                mExportFragment[position]?.isLoadFirst = true
            } else {
                mExportFragment[position]?.isLoadFirst = false
            }
            val bundle = Bundle()
            // Arguments are replaced on every call with the type at the same index, so each page
            // shows the type for its tab.
            bundle.putParcelable("type", this@ExportActivity.exportTypes[position])
            mExportFragment[position]?.arguments = bundle
            position_current = position
            return mExportFragment[position]!!
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The FragmentManager may return an existing fragment without calling getItem, so
            // recording the result here keeps the cache pointing at the instance that search
            // updates.
            return super.instantiateItem(container, position).also { mExportFragment[position] = it as ExportFragment }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return this@ExportActivity.exportTypes[position].name
        }

        override fun getCount(): Int {
            return this@ExportActivity.exportTypes.size
        }
    }
}
