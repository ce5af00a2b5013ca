/*
 * Shows a tabbed, searchable list of points in a ViewPager, where each tab is a PointFragment
 * built from one TypeTab entry in the type list. onCreate must create the adapter before setupTabs
 * attaches it, then loadData fills the tab list and the toolbar is set up last. The adapter caches
 * each fragment by pager position in mPointFragment, and the search listener uses that cache to
 * push the query to every page and reload the current one. The options menu reads cash, cart count
 * and the order permission from Center and opens the cart or balance screens with request code 99.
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
import com.welnovo.android.models.TypeTab
import kotlinx.android.synthetic.main.activity_point.*

class PointActivity: AppCompatActivityCustom() {
    // The adapter reads this list by position for the fragment arguments, the page titles and the
    // page count, so it must be filled before notifyDataSetChanged runs.
    private val type = ArrayList<TypeTab>()
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    // Keyed by pager position and filled by both getItem and instantiateItem, so the search can
    // reach fragments the pager already holds.
    var mPointFragment = HashMap<Int, PointFragment>()
    // Stays -1 until getItem or a search sets it; getItem can also set it to a neighbouring page
    // the pager builds offscreen.
    var position_current = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        setupTabs()
        setupWidget()
        loadData()

        val myToolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(myToolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        myToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupWidget() {
        // Two pages on each side stay attached, so their cached fragments keep their state and the
        // query pushed to them.
        container.offscreenPageLimit = 2

        toolbar.title = Center.getResource(applicationContext, "point_list")

        // Search: push the query to every page, then reload the current one from page 1
        mSearch.setOnEditorActionListener { v, actionId, event ->
            hideKeyboard(this@PointActivity)
            // Read fresh here because getItem may have moved position_current to a preloaded
            // neighbour page.
            position_current = container.currentItem

            for((_,mPoint) in mPointFragment) {
                mPoint.search = mSearch.text.toString()
            }

            // Restarting at page 1 makes the reload begin from the first page of results for the
            // new query.
            mPointFragment[position_current]?.page = 1
            mPointFragment[position_current]?.search = mSearch.text.toString()
            mPointFragment[position_current]?.isLoading = true
            mPointFragment[position_current]?.setSwipe(true)
            // The callback clears the loading flag and ends the refresh once the load finishes.
            mPointFragment[position_current]?.load(callback = {
                mPointFragment[position_current]?.isLoading = false
                mPointFragment[position_current]?.onItemsLoadComplete()
            })
            // Returning true consumes the editor action.
            true
        }

        mWithdrawPoint.setOnClickListener { view ->
            view.isEnabled = false
            startActivityForResult(Intent(applicationContext, PointWithdrawActivity::class.java), 99)
            view.isEnabled = true
        }
    }

    private fun loadData() {
        tabs.removeAllTabs()

        type.clear()
        // Only one tab is built, so the pager holds a single page at position 0.
        type.add(TypeTab(Center.getResource(applicationContext, "all"), "-2"))

        for (result in type) {
            val tab: TabLayout.Tab = tabs.newTab()
            tab.text = result.name
            tabs.addTab(tab)
        }

        container.currentItem = 0
        mSectionsPagerAdapter?.notifyDataSetChanged()
    }

    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter
        // These two listeners keep the tab strip and the pager in step whichever one the user
        // moves.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val cartItem = menu.findItem(R.id.action_cart)
        val cashItem = menu.findItem(R.id.action_cash)

        val cartButton = cartItem.actionView.findViewById<Button>(R.id.action_button)
        val cartBadge = cartItem.actionView.findViewById<TextView>(R.id.cart_badge)

        cartItem.actionView.setOnClickListener {
            val intent = Intent(this@PointActivity, CartActivity::class.java)
            startActivityForResult(intent,99)
        }

        cashItem.setOnMenuItemClickListener {
            val intent = Intent(this@PointActivity, BalanceActivity::class.java)
            startActivityForResult(intent,99)
            true
        }

        cartButton.setOnClickListener { presentActivity(it) }

        cashItem.title = "" + Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()
        // A zero count hides the badge entirely rather than showing an empty one.
        if(Center.cart() == 0) {
            cartBadge.text = ""
            cartBadge.visibility = View.GONE
        } else {
            cartBadge.text = Center.cart().toString()
            cartBadge.visibility = View.VISIBLE
        }

        // The cart entry is shown only when the "order" permission check passes.
        cartItem.isVisible = Center.checkPermission("order")

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_cart -> {
                presentActivity(item.actionView)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // The first call for a position creates the fragment with isLoadFirst true, and later
            // calls reuse it with false, e.g. position 0 gets true once, then false.
            if(!mPointFragment.containsKey(position)) {
                mPointFragment[position] = PointFragment()
                mPointFragment[position]!!.isLoadFirst = true
            } else {
                mPointFragment[position]!!.isLoadFirst = false
            }
            // The arguments are replaced on each call with the TypeTab at that position.
            mPointFragment[position]!!.arguments = Bundle().apply {
                putParcelable("type",type[position])
            }
            position_current = position
            return mPointFragment[position]!!
        }

        // A fragment restored after a recreation comes back here without getItem, so the cache
        // takes the one the pager shows.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as PointFragment
            mPointFragment[position] = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return type[position].name
        }

        override fun getCount(): Int {
            // The page count follows the type list, so it is 1 after loadData.
            return type.size
        }
    }
}
