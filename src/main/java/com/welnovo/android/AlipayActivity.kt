/*
 * Shows a tabbed pager with one AlipayFragment page per status tab, with a search field, an add
 * button and an app-bar menu showing cash and a cart badge. In onCreate the adapter is built and
 * attached, the tabs and pager are linked, the widgets are wired, and then loadData fills the
 * status list, adds the tabs and tells the adapter. Fragments are kept in mAlipayFragment by pager
 * position, filled by both getItem and instantiateItem. A search pushes the text into every cached
 * fragment and reloads only the visible one.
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

class AlipayActivity : AppCompatActivityCustom() {
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Index order matters: tab labels, page count, page titles and each fragment's "type" argument
     * all come from this list, so position n in the pager is entry n here.
     */
    private val type = ArrayList<TypeTab>()
    /**
     * Keyed by pager position; filled both by getItem and instantiateItem, so restored fragments
     * are found here too.
     */
    var mAlipayFragment = HashMap<Int, AlipayFragment>()
    /**
     * Stays -1 until the first search action sets it to the pager's current page.
     */
    var position_current = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay)

        // The adapter must exist before setupTabs attaches it; at that point type is still empty,
        // so getCount returns 0 until loadData notifies it.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        setupTabs()
        setupWidget()
        loadData()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

    }

    private fun setupWidget() {
        val pager = findViewById<ViewPager>(R.id.container)
        // With five tabs, a limit of 2 keeps the pages two steps away on each side alive, so from
        // the middle tab all five fragments stay created.
        pager.offscreenPageLimit = 2
        /// Click search keyboard return
        findViewById<EditText>(R.id.mSearch).setOnEditorActionListener {_, actionId, _ ->
            this.hideKeyboard(this)
            val pager = this.findViewById<ViewPager>(R.id.container)
            this.position_current = pager.currentItem
            // Every cached fragment gets the text, so other pages use the same query when they
            // load later; only the current page reloads now.
            for (item in this.mAlipayFragment) {
                item.value.search = this.findViewById<EditText>(R.id.mSearch).text.toString()
            }
            // The reload starts from page 1 with the loading flag and swipe indicator on. The
            // callback reads position_current again when it runs, so if a second search moved it
            // meanwhile, the completion goes to the newer page.
            this.mAlipayFragment[this.position_current]?.page = 1
            this.mAlipayFragment[this.position_current]?.search = this.findViewById<EditText>(R.id.mSearch).text.toString()
            this.mAlipayFragment[this.position_current]?.isLoading = true
            this.mAlipayFragment[this.position_current]?.setSwipe(true)
            this.mAlipayFragment[this.position_current]?.load {
                this.mAlipayFragment[this.position_current]?.isLoading = false
                this.mAlipayFragment[this.position_current]?.onItemsLoadComplete()
            }

            // Returning true marks the editor action as handled.
            true
        }

        /// Click FAB add
        findViewById<FloatingActionButton>(R.id.mAdd).setOnClickListener {
            val intent = Intent(applicationContext, AlipayCreateActivity::class.java)
            // Request code 99 is also used for the cart and balance screens, so a result cannot
            // tell them apart by code.
            startActivityForResult(intent, 99)
        }
    }

    private fun loadData() {
        // Reset items
        this.findViewById<TabLayout>(R.id.tabs).removeAllTabs()
        this.type.clear()

        // Init items
        val app = this.applicationContext
        // Positions 0 to 4 carry the codes "-2" to "2" in this order.
        this.type.add(TypeTab(Center.getResource(app, "all"), "-2"))
        this.type.add(TypeTab(Center.getResource(app, "cancel"), "-1"))
        this.type.add(TypeTab(Center.getResource(app, "no_paid"), "0"))
        this.type.add(TypeTab(Center.getResource(app, "wait_for_approve"), "1"))
        this.type.add(TypeTab(Center.getResource(app, "paid"), "2"))

        // Reset tabs
        for (typeTab in this.type) {
            val tab = this.findViewById<TabLayout>(R.id.tabs).newTab()
            tab.text = typeTab.name
            this.findViewById<TabLayout>(R.id.tabs).addTab(tab)
        }
        // Reset Page
        val pager = this.findViewById<ViewPager>(R.id.container)
        // After the list is filled, notifying the adapter makes getCount report 5 and the pager
        // build its pages.
        pager.currentItem = 0
        if (this.mSectionsPagerAdapter != null) {
            this.mSectionsPagerAdapter!!.notifyDataSetChanged()
        }
    }

    private fun setupTabs() {
        val pager = this.findViewById<ViewPager>(R.id.container)
        pager.adapter = this.mSectionsPagerAdapter

        // The two listeners keep tab selection and pager page in sync in both directions.
        this.findViewById<ViewPager>(R.id.container).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(this.findViewById(R.id.tabs)))
        this.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(this.findViewById<ViewPager>(R.id.container)))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val item_cart = menu.findItem(R.id.action_cart)
        val item_cash = menu.findItem(R.id.action_cash)
        val button = item_cart.actionView.findViewById<Button>(R.id.action_button)
        val cart_badge = item_cart.actionView.findViewById<TextView>(R.id.cart_badge)

        item_cart.actionView.setOnClickListener {
            val intent = Intent(this, CartActivity::class.java)
            this.startActivityForResult(intent, 99)
        }
        item_cash.setOnMenuItemClickListener {
            val intent = Intent(this, BalanceActivity::class.java)
            this.startActivityForResult(intent, 99)
            true
        }
        button.setOnClickListener{
            this.presentActivity(it)
        }

        // Values are read only when the menu is inflated, so they change on screen only after the
        // menu is rebuilt.
        item_cash.title = "${Center.getResource(this.applicationContext, "thai_currency")} ${Center.cash()}"
        // A count of 0 hides the badge; a count of 3 shows "3".
        if (Center.cart() == 0) {
            cart_badge.text = ""
            cart_badge.visibility = View.GONE
        } else {
            cart_badge.text = "${Center.cart()}"
            cart_badge.visibility = View.VISIBLE
        }

        // Without the "order" permission the cart item is hidden.
        item_cart.isVisible = Center.checkPermission("order")

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_cart -> {
                // The handler still falls through to the superclass and returns its result.
                this.presentActivity(item.actionView)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.

            if (!this@AlipayActivity.mAlipayFragment.containsKey(position) || this@AlipayActivity.mAlipayFragment[position] == null || this@AlipayActivity.mAlipayFragment[position]?.isDetached!!) {
                // A new fragment is made when none is cached for this position or the cached one
                // is detached, and it is flagged to load its first page; a reused fragment is
                // flagged not to.
                this@AlipayActivity.mAlipayFragment[position] = AlipayFragment()
                // Set load first page
                this@AlipayActivity.mAlipayFragment[position]?.isLoadFirst = true
            } else {
                // Set not load first page
                this@AlipayActivity.mAlipayFragment[position]?.isLoadFirst = false
            }

            // A fresh bundle is built on each call, carrying the TypeTab at the same position.
            val bundle = Bundle()
            bundle.putParcelable("type", this@AlipayActivity.type[position])
            this@AlipayActivity.mAlipayFragment[position]?.arguments = bundle

            return this@AlipayActivity.mAlipayFragment[position]!!
        }

        // A fragment the fragment manager restores after recreation does not pass getItem, so it
        // is cached here.
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // The cast requires every page to be an AlipayFragment.
            return super.instantiateItem(collection, position).also { this@AlipayActivity.mAlipayFragment[position] = it as AlipayFragment }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return this@AlipayActivity.type[position].name
        }

        override fun getCount(): Int {
            // This is 0 before loadData runs and 5 after it.
            return this@AlipayActivity.type.size
        }
    }
}
