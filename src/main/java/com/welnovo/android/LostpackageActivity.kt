/*
 * Hosts a ViewPager of LostpackageFragment pages, one per TypeTab, with a search box, an add
 * button and an app bar that shows cash and a cart badge. onCreate builds the pager adapter, wires
 * the widgets, then fills the tab list on the UI thread and attaches the adapter, so
 * LostpackageType is filled before the pager asks for counts or pages. The adapter caches each
 * page's fragment in mLostpackageFragment by position, and the search handler uses that map to
 * give every cached fragment the query and reload the visible one.
 */
package com.welnovo.android

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.TypeTab
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LostpackageActivity : AppCompatActivityCustom() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Tab definitions in pager order; an index here is a page position, read by getItem,
     * getPageTitle and getCount.
     */
    private val LostpackageType = ArrayList<TypeTab>()
    /**
     * Fragments keyed by page position, filled by getItem and instantiateItem and read by the
     * search handler.
     */
    var mLostpackageFragment: HashMap<Int, LostpackageFragment> = HashMap()
    /**
     * Position of the page last created or searched; -1 until the pager asks for a page.
     */
    var position_current = -1

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lostpackage)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        setupWidget()
        loadData()
        //Set title toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupWidget() {

        val container = findViewById<ViewPager>(R.id.container)
        // Keeps up to two pages on each side of the current one alive, so their fragments stay in
        // the map while another tab is shown.
        container.offscreenPageLimit = 2

        findViewById<EditText>(R.id.mSearch).setOnEditorActionListener { v, actionId, event ->
            hideKeyboard(this)
            position_current = container.currentItem
            // Every cached fragment gets the query, so all pages hold the same search text; only
            // the visible page is reloaded below.
            for ((i, fragment) in mLostpackageFragment) {
                fragment.search = findViewById<EditText>(R.id.mSearch).text.toString()
            }
            // The visible page goes back to page 1 and is marked loading before load runs; the
            // callback clears the flag and ends the refresh.
            mLostpackageFragment[position_current]?.page = 1
            mLostpackageFragment[position_current]?.search = findViewById<EditText>(R.id.mSearch).text.toString()
            mLostpackageFragment[position_current]?.isLoading = true
            mLostpackageFragment[position_current]?.setSwipe(true)
            mLostpackageFragment[position_current]?.load {
                mLostpackageFragment[position_current]?.isLoading = false
                mLostpackageFragment[position_current]?.onItemsLoadComplete()
            }
            // Returning true consumes the editor action whatever the actionId.
            true
        }
        findViewById<FloatingActionButton>(R.id.mAdd).setOnClickListener {
            val addLostpackage = Intent(applicationContext, LostpackageCreateActivity::class.java)
            // Request code 99 is the same code used for the balance screen.
            startActivityForResult(addLostpackage, 99)
        }

    }

    private fun loadData() {
        doAsync {
            // The body runs straight on the UI thread, since every step touches views or the
            // adapter.
            uiThread {
            // Clearing both tabs and list first lets a repeated call rebuild four tabs rather than
            // append duplicates.
            findViewById<TabLayout>(R.id.tabs).removeAllTabs()
            LostpackageType.clear()
            // Each TypeTab pairs a label with an id string; the order here sets both tab order and
            // page order.
            LostpackageType.add(TypeTab("All", "-2"))
            LostpackageType.add(TypeTab("ยังไม่ได้ชำระ", "0"))
            LostpackageType.add(TypeTab("รอการตรวจสอบ", "1"))
            LostpackageType.add(TypeTab("ดำเนินการสำเร็จ", "2"))
            for (typeTab in LostpackageType) {
                val tab = findViewById<TabLayout>(R.id.tabs).newTab()
                tab.text = typeTab.name
                findViewById<TabLayout>(R.id.tabs).addTab(tab)
            }
            // The adapter is attached only after the list is filled, so getCount returns 4 from
            // the first query.
            setupTabs()
            mSectionsPagerAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun setupTabs() {
        val container = findViewById<ViewPager>(R.id.container)
        container!!.adapter = mSectionsPagerAdapter

        // These two listeners keep tab selection and page swipes in step in both directions.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById(R.id.container)))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        // Find cart item
        val menuItem = menu.findItem(R.id.action_cart)
        val menuItemCash = menu.findItem(R.id.action_cash)

        val cartView = menuItem.actionView
        val cartButton = cartView.findViewById<Button>(R.id.action_button)
        val cartBadge = menuItem.actionView.findViewById<View>(R.id.cart_badge) as TextView
        menuItem.actionView.setOnClickListener {
            presentActivity(it)
        }

        menuItemCash.setOnMenuItemClickListener {

            val cashIntent = Intent(this, BalanceActivity::class.java)
            startActivityForResult(cashIntent, 99)
            true
        }
        cartButton.setOnClickListener {
            presentActivity(it)
        }

        // The title is the currency resource, a space, then Center.cash().
        menuItemCash.title = Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()

        // Check quantity
        if (Center.cart() == 0) {
            cartBadge.text = ""
            cartBadge.visibility = View.GONE
        } else {
            // A count of 3, for example, shows "3"; a count of 0 gives an empty, hidden badge
            // instead.
            cartBadge.text = Center.cart().toString()
            cartBadge.visibility = View.VISIBLE
        }

        // Permission
        menuItem.isVisible = Center.checkPermission("order")

        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_cart -> {
                // The cart item opens through its action view, then the call still falls through
                // to the superclass.
                presentActivity(item!!.actionView)
            }
        }
        return super.onOptionsItemSelected(item)
    }


    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // A cached fragment that is not detached is reused with isLoadFirst false; otherwise a
            // new one replaces the entry with isLoadFirst true.
            if (mLostpackageFragment.containsKey(position) && mLostpackageFragment[position] != null && !mLostpackageFragment[position]?.isDetached!!) {
                mLostpackageFragment[position]?.isLoadFirst = false
            }
            else {
                mLostpackageFragment[position] = LostpackageFragment()
                mLostpackageFragment[position]?.isLoadFirst = true
            }
            val args = Bundle()
            // The page's TypeTab goes in under "type", for reused fragments as well as new ones.
            args.putParcelable("type", LostpackageType[position])
            mLostpackageFragment[position]?.setArguments(args)
            // Records the page just built, which the search handler overwrites with the visible
            // page.
            position_current = position
            return mLostpackageFragment[position]!!
        }

        // A page the pager restores after the activity is recreated does not pass getItem, so the
        // cache is filled here too, and a search reaches it.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position).also { mLostpackageFragment[position] = it as LostpackageFragment }
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles come from the same list as the tabs, so the two labels match.
            return LostpackageType[position].name
        }

        override fun getCount(): Int {
            return LostpackageType.size
        }
    }
}
