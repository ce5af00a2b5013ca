/*
 * Shows a tabbed, searchable list with one GoodFragment page for each entry in GoodType. onCreate
 * builds the pager adapter first, then loadData fills GoodType and the tabs and attaches the
 * adapter. The pager and TabLayout are linked in both directions. mGoodFragment caches each page's
 * fragment by position, and both getItem and instantiateItem keep it filled. The search action
 * writes the query into every cached fragment but reloads only the page the pager shows.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.TypeTab
import kotlinx.android.synthetic.main.activity_good.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GoodActivity : AppCompatActivityCustom() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Each entry's index is its page position, and getItem, getPageTitle and getCount all read it
     * by that index.
     */
    private val GoodType: ArrayList<TypeTab> = ArrayList<TypeTab>()
    /**
     * The search listener can reach only the fragments held in this map, which is keyed by page
     * position.
     */
    private var mGoodFragment = HashMap<Int, GoodFragment>()
    private fun setupWidget() {
        // The pager keeps two pages on each side of the current one alive, so up to five pages can
        // be cached at once.
        container.offscreenPageLimit = 2
        mSearch.setOnEditorActionListener { textView, i, keyEvent ->
            hideKeyboard(this)
            position_current = container.currentItem
            // Every cached fragment gets the query, so any page shown later already uses it.
            for ((i, value) in mGoodFragment) {
                value.search = mSearch.text.toString()
            }
            // The page count is reset to 1 before load so results start again from the first page.
            mGoodFragment[position_current]?.page = 1
            mGoodFragment[position_current]?.search = mSearch.text.toString()
            mGoodFragment[position_current]?.load(){

            }
            // Returning true marks the editor action as handled.
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_good)

        // The adapter must exist before loadData, because setupTabs attaches it.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        setupWidget()
        loadData()
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

    }

    private fun loadData() {
        doAsync {
            uiThread {
            // Both the tabs and GoodType are cleared first, so a repeated call does not add five
            // more entries.
            tabs.removeAllTabs()
            GoodType.clear()
            GoodType.add(TypeTab("All", "-2"))
            GoodType.add(TypeTab("ยกเลิก", "-1"))
            GoodType.add(TypeTab("ไม่มีเจ้าของ", "0"))
            GoodType.add(TypeTab("รอการตรวจสอบ", "1"))
            GoodType.add(TypeTab("ดำเนินการเสร็จ", "2"))
            for (typeTab in GoodType) {
                val tab = tabs.newTab()
                tab.text = typeTab.name
                tabs.addTab(tab)
            }

            // The adapter is attached only after GoodType is filled, so getCount returns 5 and not
            // 0.
            setupTabs()
            mSectionsPagerAdapter?.notifyDataSetChanged()
            }

        }

    }

    /**
     * This is set by the search listener from the pager's current item and by getItem to the
     * position it last built.
     */
    private var position_current = -1
    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter

        // A swipe selects the matching tab, and a tab tap moves the pager.
        container!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs!!.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Reuse the cached fragment unless it is missing or detached
            if (mGoodFragment.containsKey(position) && (mGoodFragment[position] != null) && (!mGoodFragment[position]!!.isDetached)) {
                mGoodFragment[position]?.isLoadFirst = false
            } else {
                mGoodFragment[position] = GoodFragment()
                mGoodFragment[position]?.isLoadFirst = true
            }


            // Arguments are set on every call, so a cached fragment also carries the TypeTab at
            // its position.
            val args = Bundle()
            args.putParcelable("type", GoodType.get(position))
            mGoodFragment[position]!!.arguments = args
            position_current = position
            return mGoodFragment[position]!!

        }

        // A page the pager restores after the activity is recreated does not pass getItem, so the
        // cache is filled here too, and a search reaches it.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position).also { mGoodFragment[position] = it as GoodFragment }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return GoodType[position].name
        }

        override fun getCount(): Int {
            return GoodType.size
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)
        val cartItem = menu.findItem(R.id.action_cart)
        val cashItem = menu.findItem(R.id.action_cash)
        val cartButton = cartItem.actionView.findViewById<Button>(R.id.action_button)
        val cartBadge = cartItem.actionView.findViewById<TextView>(R.id.cart_badge)
        cartItem.actionView.setOnClickListener {
            val cartIntent = Intent(this, CartActivity::class.java)
            startActivityForResult(cartIntent, 99)
        }
        cashItem.setOnMenuItemClickListener {
            val balanceIntent = Intent(this, BalanceActivity::class.java)
            startActivityForResult(balanceIntent, 99)
            true
        }
        cartButton.setOnClickListener {
            presentActivity(it)
        }
        cashItem.title = "${Center.getResource(applicationContext, "thai_currency")} ${Center.cash()}"
        // A cart count of 0 hides the badge, and any other count is shown as text.
        if (Center.cart() == 0) {
            cartBadge.text = ""
            cartBadge.visibility = View.GONE
        } else {
            cartBadge.text = Center.cart().toString()
            cartBadge.visibility = View.VISIBLE
        }
        // The cart item is shown only when the "order" permission check passes.
        cartItem.isVisible = Center.checkPermission("order")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.action_cart) {
            presentActivity(item.actionView)
        }
        return super.onOptionsItemSelected(item)
    }

}
