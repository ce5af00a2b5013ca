/*
 * Shows tracking records in five tabs, each a TrackingFragment in a ViewPager, built from a list
 * of TypeTab entries. SectionsPagerAdapter creates or reuses fragments through the position-keyed
 * mTrackingFragment cache and gives each one its TypeTab as the "type" argument. Both a search-box
 * action and an OK result from TrackingCreateActivity reset the visible page's fragment to page 1
 * and reload it with the current search text. onCreate needs this order: it creates the adapter,
 * attaches it while the tab list is still empty, then fills the tabs and notifies the adapter.
 */
package com.welnovo.android

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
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

class TrackingActivity : AppCompatActivityCustom() {

    /**
     * Maps pager position to fragment. Both getItem and instantiateItem write to it, so it follows
     * the fragments the pager actually shows.
     */
    internal var mTrackingFragment: HashMap<Int, TrackingFragment> = HashMap()
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Stays -1 until getItem first runs. The reload handlers re-read pager.currentItem into it
     * rather than relying on its last value.
     */
    internal var position_current = -1
    /**
     * List order sets page positions. getCount, getItem and getPageTitle all index into this list.
     */
    private val type: ArrayList<TypeTab> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking)

        // The adapter must exist before setupTabs hands it to the pager.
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
        // Keeps pages within two positions of the selected one, so neighbouring fragments stay in
        // the cache.
        pager.offscreenPageLimit = 2
        // Runs for any editor action, whatever its actionId.
        findViewById<EditText>(R.id.mSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                hideKeyboard(this@TrackingActivity)
                position_current = pager.currentItem
                val fragment = mTrackingFragment[position_current]
                // Every cached fragment receives the new search text, so other pages use it when
                // they next load. Only the visible page reloads now.
                for (entry in mTrackingFragment.entries) {
                    entry.value.search = findViewById<EditText>(R.id.mSearch).text.toString()
                }
                mTrackingFragment[position_current]?.page = 1
                mTrackingFragment[position_current]?.search = findViewById<EditText>(R.id.mSearch).text.toString()
                mTrackingFragment[position_current]?.isLoading = true
                mTrackingFragment[position_current]?.setSwipe(true)
                // The callback clears the loading flag on the fragment captured before the call,
                // which is the same instance that was reloaded.
                mTrackingFragment[position_current]?.load {
                    fragment?.isLoading = false
                    fragment?.onItemsLoadComplete()
                }
                return true
            }
        })
        findViewById<FloatingActionButton>(R.id.mAdd).setOnClickListener {
            val intent = Intent(this@TrackingActivity, TrackingCreateActivity::class.java)
            intent.putExtra("is", true)
            startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for this request code reloads the page. A cancelled create leaves the
        // list unchanged.
        if (requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            position_current = findViewById<ViewPager>(R.id.container).currentItem
            val fragment = mTrackingFragment[position_current]
            mTrackingFragment[position_current]?.page = 1
            mTrackingFragment[position_current]?.search = findViewById<EditText>(R.id.mSearch).text.toString()
            mTrackingFragment[position_current]?.isLoading = true
            mTrackingFragment[position_current]?.setSwipe(true)
            mTrackingFragment[position_current]?.load {
                fragment?.isLoading = false
                fragment?.onItemsLoadComplete()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupTabs() {
        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter
        // These two listeners point in opposite directions, keeping tab selection and pager page
        // in step.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(
                TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.container)))
    }

    private fun loadData() {
        // Clearing the tabs and the list first lets loadData run again without duplicating tabs.
        findViewById<TabLayout>(R.id.tabs).removeAllTabs()
        type.clear()
        // Each TypeTab pairs a resource-looked-up label with a code. Position 0 carries "-1" and
        // positions 1 to 4 carry "0" to "3".
        type.add(TypeTab(Center.getResource(applicationContext, "all"), "-1"))
        type.add(TypeTab(Center.getResource(applicationContext, "date_in"), "0"))
        type.add(TypeTab(Center.getResource(applicationContext, "date_out"), "1"))
        type.add(TypeTab(Center.getResource(applicationContext, "date_arrive"), "2"))
        type.add(TypeTab(Center.getResource(applicationContext, "no_payment"), "3"))
        for (tabType in type) {
            val tab = findViewById<TabLayout>(R.id.tabs).newTab()
            tab.text = (tabType.name)
            findViewById<TabLayout>(R.id.tabs).addTab(tab)
        }
        findViewById<ViewPager>(R.id.container).currentItem = 0
        // The adapter was attached while type was empty. This notification makes getCount report
        // 5.
        mSectionsPagerAdapter?.notifyDataSetChanged()
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * A live cached fragment is reused with isLoadFirst false. A missing or detached one is
         * replaced with a new fragment marked isLoadFirst true. Either way the fragment gets a
         * fresh bundle holding type[position].
         */
        override fun getItem(position: Int): Fragment {
            // Reuse the cached fragment unless it is missing or detached
            if (mTrackingFragment.containsKey(position) && mTrackingFragment[position] != null
                    && !mTrackingFragment[position]!!.isDetached) {
                mTrackingFragment[position]!!.isLoadFirst = false
            } else {
                mTrackingFragment[position] = TrackingFragment()
                mTrackingFragment[position]!!.isLoadFirst = true
            }
            val bundle = Bundle()
            bundle.putParcelable("type", type[position])
            mTrackingFragment[position]?.arguments = bundle
            // Set for whichever page is being built, which may be a neighbour rather than the
            // visible page.
            position_current = position
            return mTrackingFragment[position]!!
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Caches whatever fragment the superclass returns, including an existing one. The cast
            // means every page must be a TrackingFragment.
            return super.instantiateItem(container, position).also { mTrackingFragment[position] = it as TrackingFragment }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return type[position].name
        }

        override fun getCount(): Int {
            // Returns 0 before loadData runs and 5 after.
            return type.size
        }
    }

    companion object {
        /**
         * Tags the create-activity request so onActivityResult can recognise its result.
         */
        const val START_ACTIVITY_REQUEST_CODE = 0
    }
}
