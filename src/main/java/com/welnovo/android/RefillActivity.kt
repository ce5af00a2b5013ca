/*
 * Shows a refill screen: a toolbar, the user's cash balance fetched from the server, a search box,
 * buttons that open the create, withdraw and balance screens, and a ViewPager with one
 * RefillFragment page per status tab. onCreate first gives the pager its adapter and links it with
 * the tabs, then fills the list of five status tabs, then sets the labels and requests the
 * balance. The adapter caches the fragments in mRefillFragment by position. The search listener
 * writes the query into every cached fragment and then reloads the visible one. Label text comes
 * from Center.getResource by key.
 */
package com.welnovo.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.activity_refill.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefillActivity : AppCompatActivityCustom() {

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
     * Tab descriptors in display order. The adapter reads this list for its page count, each page
     * title and each fragment's "type" argument, so tab index i and pager position i always
     * describe the same entry.
     */
    private val type: ArrayList<TypeTab> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill)
        // The adapter must exist before setupTabs attaches it to the pager. Its count stays 0
        // until loadData fills the list and calls notifyDataSetChanged.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        setupTabs()

        setupWidget()

        loadData()

        setupViews()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }


    }

    private fun setupViews() {

        mYourBalance.text = Center.getResource(applicationContext, "your_balance")

        mTxtRefill.text = Center.getResource(applicationContext, "refill")

        mTxtWithdraw.text = Center.getResource(applicationContext, "withdraw_cash")

        fab_refill.labelText = Center.getResource(applicationContext, "refill")
        fab_withdraw.labelText = Center.getResource(applicationContext, "withdraw_cash")
        fab_withdraw.setBackgroundResource(R.color.colorWhite)

        mCash.text = "0.00 ฿"

        // A user who is not logged in is sent to the server as "0".
        val userId = Center.getUserIdLogin(applicationContext) ?: "0"

        val call = ApiInterface.client.getUserCash(userId)
        call.enqueue(object : Callback<ResponseStringBean> {
            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val data = response.body()
                // Only a non-null body with a successful status changes the screen, so any other
                // response leaves the "0.00 ฿" placeholder showing.
                if (data != null && response.isSuccessful) {

                    if (data.isError) {
                        Center.showMessage(
                            this@RefillActivity,
                            data.message
                        )

                    } else {

                        // The balance arrives as a string. For example, "150.5" becomes 150.5,
                        // while a null or non-numeric value becomes 0.0 before Center.format
                        // renders it.
                        val value = data.obj?.toDoubleOrNull() ?: 0.0

                        mCash.text = Center.format(value) + " ฿"

                    }

                }
            }

            // A network failure is only logged, and the placeholder balance stays on screen.
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())

            }
        })

    }

    private fun setupWidget() {

        // Keeps up to two pages on each side of the current page alive, so their fragments and
        // their loaded lists are kept when the user swipes between nearby tabs.
        container.offscreenPageLimit = 2

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "refill_list")

        mSearch.setOnEditorActionListener { v, actionId, event ->
            hideKeyboard(this@RefillActivity)

            // Read from the pager again because getItem also writes position_current whenever it
            // builds a page, which can be a neighbouring page rather than the visible one.
            position_current = container.currentItem

            // Every cached fragment gets the query, so other tabs use it on their next load, but
            // only the current tab reloads now.
            mRefillFragment.forEach { _, refillFragment ->
                refillFragment.search = mSearch.text.toString()
            }

            // The search restarts at page 1. The loading flag is raised before load and cleared in
            // the callback, which also calls onItemsLoadComplete.
            mRefillFragment[position_current]?.page = 1

            mRefillFragment[position_current]?.search = mSearch.text.toString()
            mRefillFragment[position_current]?.isLoading = true
            mRefillFragment[position_current]?.setSwipe(true)

            mRefillFragment[position_current]?.load {
                mRefillFragment[position_current]?.isLoading = false
                mRefillFragment[position_current]?.onItemsLoadComplete()
            }

            // Returning true marks the editor action as handled.
            true

        }

        mCash.setOnClickListener {
            // startActivityForResult returns at once, so the view is enabled again in the same
            // click. All five launchers use request code 99.
            it.isEnabled = false
            val intent = Intent(applicationContext, BalanceActivity::class.java)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }

        mCreateRefill.setOnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, RefillCreateActivity::class.java)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }

        mWithdraw.setOnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, RefillWithdrawActivity::class.java)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }

        fab_refill.setOnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, RefillCreateActivity::class.java)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }

        fab_withdraw.setOnClickListener {
            it.isEnabled = false
            val intent = Intent(applicationContext, RefillWithdrawActivity::class.java)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
    }

    /**
     * Rebuilds the tabs from scratch. Each entry pairs a label resource key with a status code
     * string, from "-2" for all records up to "2" for paid ones.
     */
    private fun loadData() {

        tabs.removeAllTabs()
        type.clear()

        type.add(TypeTab(Center.getResource(applicationContext, "all"), "-2"))
        type.add(TypeTab(Center.getResource(applicationContext, "cancel"), "-1"))
        type.add(TypeTab(Center.getResource(applicationContext, "no_paid"), "0"))
        type.add(TypeTab(Center.getResource(applicationContext, "wait_for_approve"), "1"))
        type.add(TypeTab(Center.getResource(applicationContext, "paid"), "2"))

        // Tabs are added in list order, which keeps tab indexes equal to pager positions.
        for (tab in type) {
            tabs.addTab(tabs.newTab().setText(tab.name))
        }

        // Moves back to the first tab and tells the pager that the page count has changed from its
        // earlier value.
        container.currentItem = 0
        mSectionsPagerAdapter?.notifyDataSetChanged()

    }

    private fun setupTabs() {
        container.adapter = mSectionsPagerAdapter
        // The two listeners sync in both directions: a swipe selects the matching tab, and a tab
        // tap scrolls the pager.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    /**
     * Fragments are cached by pager position. position_current stays -1 until the first getItem
     * call or search sets it.
     */
    var mRefillFragment = HashMap<Int, RefillFragment>()
    var position_current = -1

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {

            // A cached fragment that is not detached is reused and marked isLoadFirst = false.
            // Otherwise a new fragment is created with isLoadFirst = true, and its loadcash hook
            // refreshes mCash from Center.cash() after Center.loadCash completes.
            if (mRefillFragment[position] != null && !mRefillFragment[position]!!.isDetached) {
                mRefillFragment[position]?.isLoadFirst = false
            } else {
                mRefillFragment[position] = RefillFragment()
                mRefillFragment[position]?.loadcash = {

                    Center.loadCash(applicationContext) {
                        mCash.text = Center.cash() + " ฿"
                    }

                }
                mRefillFragment[position]?.isLoadFirst = true

            }

            // The arguments are rebuilt on every call and carry this page's TypeTab under the key
            // "type".
            val bundle = Bundle()
            bundle.putParcelable("type", type[position])

            mRefillFragment[position]?.arguments = bundle

            position_current = position

            // Both branches above leave an entry at this position, so the lookup returns a
            // fragment.
            return mRefillFragment[position]!!

        }

        override fun getPageTitle(position: Int): CharSequence {
            return type[position].name
        }

        override fun getCount(): Int {
            return type.size
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_appbar, menu)
        val item_cart = menu.findItem(R.id.action_cart)
        val item_cash = menu.findItem(R.id.action_cash)
        // The cart item uses a custom action view, so clicks on both the view and its inner button
        // go to presentActivity.
        val button = item_cart.actionView.findViewById<Button>(R.id.action_button)
        val badge = item_cart.actionView.findViewById<TextView>(R.id.cart_badge)
        item_cart.actionView.setOnClickListener { presentActivity(it) }
        // The cash item stays hidden, but its title still gets the currency label and the current
        // Center.cash() value.
        item_cash.isVisible = false
        button.setOnClickListener { presentActivity(it) }
        item_cash.title = Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()

        // A cart count of 0 hides the badge. Any other count is shown as text, for example "3".
        if (Center.cart() == 0) {
            badge.text = ""
            badge.visibility = View.GONE
        } else {
            badge.text = Center.cart().toString()
            badge.visibility = View.VISIBLE
        }
        // The cart appears only when Center.checkPermission("order") allows it.
        item_cart.isVisible = Center.checkPermission("order")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_cart) {
            // A cart selection opens presentActivity with the item's action view, and the event
            // still goes on to super.
            presentActivity(item.actionView)
        }
        return super.onOptionsItemSelected(item)
    }
}
