/*
 * Lists orders in tabs, one OrderFragment per order status, in a ViewPager linked both ways to a
 * TabLayout. onCreate creates the adapter, reads the starting tab from the "page" extra, links
 * tabs and pager, wires the search box, and then fills the status list that the adapter counts on.
 * The mOrderFragment map is shared state: the adapter fills it, and the search box writes the
 * query into every fragment it holds and reloads the current one. The app bar shows the cash
 * balance and a cart badge. Its cart views go to presentActivity, and its cash item starts
 * BalanceActivity.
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

import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.TypeTab

import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : AppCompatActivityCustom() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    // Tab index from the "page" extra, 0 by default; it is applied in loadData once the tabs
    // exist.
    private var initPage = 0
    // Status tabs in display order; getCount, getItem and getPageTitle index into it, so it must
    // be filled before the pager builds pages.
    private val type = ArrayList<TypeTab>()
    // Holds one fragment per tab position, filled by SectionsPagerAdapter as it builds or restores pages.
    var mOrderFragment = HashMap<Int, OrderFragment>()
    // Stays -1 until a page is built; after that it holds the position getItem last built or the
    // one the search acted on.
    var position_current = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        initPage = intent.getIntExtra("page", 0)

        setupTabs()
        setupWidget()
        loadData()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupWidget() {

        // Keeps two pages on each side of the current one alive, so their fragments stay in
        // mOrderFragment with their loaded lists.
        container.offscreenPageLimit = 2

        // Each keystroke only stores the query in the fragments; nothing reloads until the
        // keyboard action.
        mSearch.afterTextChanged {
            mOrderFragment.forEach { (_, fragment) ->
                fragment.search = it
            }
        }

        mSearch.setOnEditorActionListener { _, actionId, event ->
            this.hideKeyboard(this)

            // getItem also writes position_current, so the load callback keeps the fragment the
            // search went to.
            position_current = container.currentItem
            val fragment = mOrderFragment[position_current]

            mOrderFragment.forEach { (_, fragment) ->
                fragment.search = mSearch.text.toString()
            }

            // Restarts the current tab at page 1 with the query, marks it loading and calls
            // setSwipe(true) before load; the callback then clears the loading flag on the
            // captured fragment.
            mOrderFragment[position_current]?.page = 1
            mOrderFragment[position_current]?.search = mSearch.text.toString()
            mOrderFragment[position_current]?.isLoading = true
            mOrderFragment[position_current]?.setSwipe(true)
            mOrderFragment[position_current]?.load {
                fragment?.isLoading = false
                fragment?.onItemsLoadComplete()
            }

            // Every actionId and event count as handled here; neither is checked.
            true
        }
    }

    private fun loadData() {

        // Clearing tabs and types first keeps a repeated call from adding duplicates.
        tabs.removeAllTabs()

        type.clear()
        // Each TypeTab pairs a label with a status code string, and the code does not follow the
        // tab index: position 0 sends "-2", position 5 sends "-1", and position 6 sends "5".
        type.add(TypeTab(Center.getResource(applicationContext, "all"), "-2"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_0"), "0"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_1"), "1"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_2"), "2"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_3"), "3"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_4"), "-1"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_5"), "5"))
        type.add(TypeTab(Center.getResource(applicationContext, "order_status_6"), "6"))

        type.forEach {
            val tab = tabs.newTab()
            tab.text = it.name
            tabs.addTab(tab)
        }

        container.currentItem = initPage
        mSectionsPagerAdapter?.notifyDataSetChanged()
    }

    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter
        // These two listeners link both directions: a swipe selects the matching tab, and a tab
        // tap scrolls the pager.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    inner class SectionsPagerAdapter(fm: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): androidx.fragment.app.Fragment {

            // The isDetached != false check is also true when the entry is null, so only a stored
            // fragment that is still attached keeps isLoadFirst false.
            if (mOrderFragment[position] == null || mOrderFragment[position]?.isDetached != false) {
                mOrderFragment[position] = OrderFragment()
                mOrderFragment[position]?.isLoadFirst = true
            } else {
                mOrderFragment[position]?.isLoadFirst = false
            }

            val data = Bundle()
            // The arguments are replaced on every call with the status tab at this position.
            data.putParcelable("type", type[position])
            mOrderFragment[position]?.arguments = data

            position_current = position

            return mOrderFragment[position]!!
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // FragmentPagerAdapter can return a fragment restored by the FragmentManager without
            // calling getItem; storing it here keeps the map pointing at the instance on screen.
            return super.instantiateItem(container, position).also { mOrderFragment[position] = it as OrderFragment }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return type[position].name
        }

        override fun getCount(): Int {
            return type.size
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val mMenuCart = menu.findItem(R.id.action_cart)
        val mMenuCash = menu.findItem(R.id.action_cash)
        // The cart action view holds a button and a badge, and taps on either the view or the
        // button go to presentActivity.
        val mBtn = mMenuCart.actionView.findViewById<Button>(R.id.action_button)
        val mBtnLabel = mMenuCart.actionView.findViewById<TextView>(R.id.cart_badge)

        mMenuCart.actionView.setOnClickListener { v ->
            presentActivity(v)
        }

        mMenuCash.setOnMenuItemClickListener { item ->

            val i = Intent(this, BalanceActivity::class.java)
            startActivityForResult(i, 99)
            true
        }

        mBtn.setOnClickListener { v ->
            presentActivity(v)
        }

        mMenuCash.title = "${Center.getResource(applicationContext, "thai_currency")} ${Center.cash()}"

        // The balance and badge are read when the menu is built: a cart count of 0 hides the
        // badge, and a count of 3 shows "3".
        if (Center.cart() == 0) {
            mBtnLabel.text = ""
            mBtnLabel.visibility = View.GONE
        } else {
            mBtnLabel.text = "${Center.cart()}"
            mBtnLabel.visibility = View.VISIBLE
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            R.id.action_cart -> {
                // Cart taps reach presentActivity and still fall through to super, whose result is
                // returned.
                presentActivity(item!!.actionView)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
