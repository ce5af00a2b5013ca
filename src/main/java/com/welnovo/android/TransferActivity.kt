/*
 * Shows transfers split into five status tabs, each a TransferFragment page in a ViewPager kept in
 * step with a TabLayout. onCreate builds the pager adapter, wires the tabs, sets up search and the
 * add button, then fills the tab list. The adapter reads the shared type list for its page count,
 * titles and fragment arguments. Fragments are cached by position in mTransferFragment, which the
 * search box uses to reload the visible tab. The toolbar menu shows a cart badge and the cash
 * balance taken from Center.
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
import kotlinx.android.synthetic.main.activity_transfer.*

class TransferActivity : AppCompatActivityCustom() {
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    // Index equals pager position; after changing it the adapter must be notified, as loadData
    // does.
    private val type = arrayListOf<TypeTab>()
    // Cache of page fragments keyed by pager position, filled from both getItem and
    // instantiateItem.
    var mTransferFragment = HashMap<Int, TransferFragment>()
    // Holds -1 until a page is built or a search runs.
    var position_current = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)

        // The adapter must exist before setupTabs attaches it, and loadData runs after that so its
        // notifyDataSetChanged reaches an attached adapter.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        setupTabs()
        setupWidget()
        loadData()

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupWidget() {
        // Keeps up to two pages on each side of the current one alive, so their cached fragments
        // stay usable.
        container.offscreenPageLimit = 2

        mSearch.setOnEditorActionListener { _, _, _ ->
            hideKeyboard(this)
            position_current = container.currentItem
            // Every cached tab gets the query so it filters when it loads later, but only the
            // current tab reloads now.
            for ((_, value) in mTransferFragment) {
                value.search = mSearch.text.toString()
            }

            // A new query restarts from page 1 with the loading flag set before load is called.
            mTransferFragment[position_current]?.page = 1
            mTransferFragment[position_current]?.search = mSearch.text.toString()
            mTransferFragment[position_current]?.isLoading = true
            mTransferFragment[position_current]?.setSwipe(true)
            // The searched tab is kept for the callback: getItem moves position_current when a
            // new page is built meanwhile.
            val fragment = mTransferFragment[position_current]
            fragment?.load {
                fragment.isLoading = false
                fragment.onItemsLoadComplete()
            }

            // Returning true consumes the editor action.
            true
        }

        mAdd.setOnClickListener {
            val createintent = Intent(applicationContext, TransferCreateActivity::class.java)
            // Uses the same request code, 99, as the balance screen.
            startActivityForResult(createintent, 99)
        }
    }

    private fun loadData() {
        tabs.removeAllTabs()
        type.clear()
        // The second value is the status code handed to the tab's fragment; "-2" marks the all
        // tab.
        type.add(TypeTab(Center.getResource(applicationContext, "all"), "-2"))
        type.add(TypeTab(Center.getResource(applicationContext, "cancel"), "-1"))
        type.add(TypeTab(Center.getResource(applicationContext, "no_paid"), "0"))
        type.add(TypeTab(Center.getResource(applicationContext, "wait_for_approve"), "1"))
        type.add(TypeTab(Center.getResource(applicationContext, "paid"), "2"))
        for (item in type) {
            tabs.addTab(tabs.newTab().setText(item.name))
        }

        // Selects the first tab before notifying, so the pager starts on the all tab.
        container.currentItem = 0
        mSectionsPagerAdapter?.notifyDataSetChanged()
    }

    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter
        // The two listeners let a swipe select the tab and a tab tap move the pager.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)
        val shop = menu.findItem(R.id.action_cart)
        val balance = menu.findItem(R.id.action_cash)
        val button = shop.actionView.findViewById<Button>(R.id.action_button)
        val cart_badge = shop.actionView.findViewById<TextView>(R.id.cart_badge)

        shop.actionView.setOnClickListener { view -> presentActivity(view) }
        balance.setOnMenuItemClickListener { item ->
            val cashintent = Intent(this@TransferActivity, BalanceActivity::class.java)
            startActivityForResult(cashintent, 99)
            true
        }

        button.setOnClickListener { view -> presentActivity(view) }
        balance.setTitle(Center.getResource(applicationContext, "thai_currency") + " " + Center.cash())

        // A zero count hides the badge instead of showing "0".
        if (Center.cart() == 0) {
            cart_badge.text = ""
            cart_badge.visibility = View.GONE
        }
        else {
            cart_badge.text = Center.cart().toString()
            cart_badge.visibility = View.VISIBLE
        }

        // The cart item appears only with the "order" permission.
        shop.isVisible = Center.checkPermission("order")

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_cart -> {
                presentActivity(item.actionView)
            }
        }

        // The cart case still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Reuse the cached fragment unless it is missing or detached
            if (mTransferFragment[position] == null || mTransferFragment[position]?.isDetached!!) {
                mTransferFragment[position] = TransferFragment()
                mTransferFragment[position]?.isLoadFirst = true
            }
            else {
                mTransferFragment[position]?.isLoadFirst = false
            }

            val bundle = Bundle()
            // Arguments are rebuilt on each call, e.g. position 2 gets the no_paid tab with code
            // "0".
            bundle.putParcelable("type", type[position])
            mTransferFragment[position]?.arguments = bundle

            position_current = position

            return mTransferFragment[position]!!
        }

        // A fragment the fragment manager restores after recreation does not pass getItem, so it
        // is cached here.
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // The cast holds because getItem only produces TransferFragment pages.
            return super.instantiateItem(collection, position).also { mTransferFragment[position] = it as TransferFragment }
        }

        override fun getCount(): Int {
            // Zero until loadData fills type.
            return type.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return type[position].name
        }
    }
}
