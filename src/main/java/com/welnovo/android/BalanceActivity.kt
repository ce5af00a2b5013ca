/*
 * Shows balance records in tabbed pages, one tab per balance type from the API plus a leading
 * "All" entry. onCreate builds the pager adapter, wires the widgets and starts loadData. On a good
 * response, loadData adds the tabs, attaches the adapter through setupTabs and notifies it. The
 * adapter caches one BalanceFragment per position in mBalanceFragment, which the search field uses
 * to push its query into the fragments.
 */
package com.welnovo.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.BalanceType
import com.welnovo.android.models.BalanceTypeBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BalanceActivity : AppCompatActivityCustom() {

	/**
	 * Null until onCreate, which must assign it before loadData's callback hands it to the pager
	 * in setupTabs.
	 */
	var mSectionsPagerAdapter: SectionsPagerAdapter? = null
	/**
	 * Indexed by pager position; getItem, getPageTitle and getCount all read it, so its size is
	 * the page count.
	 */
	val balanceType = ArrayList<BalanceType>()

	inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		// Builds a new fragment with isLoadFirst true when the cache has none or it is detached,
		// otherwise reuses it with isLoadFirst false; either way it attaches a fresh bundle
		// holding balanceType[position] under "type".
		override fun getItem(position: Int): Fragment {
			// Reuse the cached fragment unless it is missing or detached
			loop@while(true) {
				if (!mBalanceFragment.containsKey(position) || mBalanceFragment[position] == null || mBalanceFragment[position]!!.isDetached) {
					mBalanceFragment.set(position, BalanceFragment())
					mBalanceFragment[position]?.isLoadFirst = true
				} else {
					mBalanceFragment[position]?.isLoadFirst = false
				}
				// The loop body runs exactly once, since this break is always reached.
				break@loop
			}
			val bundle = Bundle()
			bundle.putParcelable("type", balanceType[position])
			mBalanceFragment[position]?.arguments = bundle
			// This records the last page built, which can be a neighbouring offscreen page rather
			// than the visible one.
			position_current = position
			return mBalanceFragment[position]!!
		}



		override fun getPageTitle(position: Int): CharSequence? {
			return balanceType[position].name

		}

		override fun getCount(): Int {
			return balanceType.size
		}
	}

	/**
	 * Keyed by pager position; an entry is only replaced when getItem finds it detached.
	 */
	var mBalanceFragment = HashMap<Int, BalanceFragment>()
	var position_current = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_balance)

		mSectionsPagerAdapter = SectionsPagerAdapter(this.supportFragmentManager)

		setupWidget()

		loadData()

		val toolbar = findViewById(R.id.toolbar) as Toolbar
		setSupportActionBar(toolbar)
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		toolbar.setNavigationOnClickListener { finish() }

	}

	private fun setupWidget() {
		val container = findViewById(R.id.container) as ViewPager
		// Two pages on each side stay alive, so up to five cached fragments can be attached at
		// once.
		container.offscreenPageLimit = 2
		val fab_refill = findViewById(R.id.fab_refill) as FloatingActionButton
		fab_refill.setLabelText(Center.getResource(applicationContext, "refill"))
		val fab_withdraw = findViewById(R.id.fab_withdraw) as FloatingActionButton
		fab_withdraw.setLabelText(Center.getResource(applicationContext, "withdraw_cash"))
		(findViewById(R.id.fab_withdraw) as FloatingActionButton).setBackgroundResource(R.color.colorWhite)
		val mSearch = findViewById(R.id.mSearch) as EditText
		mSearch.setOnEditorActionListener { _, _, _ ->
			hideKeyboard(this)

			// The visible page comes from the pager, because position_current may point at a page
			// built offscreen.
			position_current = (findViewById(R.id.container) as ViewPager).currentItem

			// Every cached fragment gets the query, but only the visible one is reset to page 1
			// and reloaded below.
			for (entry in mBalanceFragment){
				entry.value.search = (findViewById(R.id.mSearch) as EditText).text.toString()
			}

			mBalanceFragment[position_current]?.page = 1
			mBalanceFragment[position_current]?.search = (findViewById(R.id.mSearch) as EditText).text.toString()
			mBalanceFragment[position_current]?.isLoading = true
			mBalanceFragment[position_current]?.setSwipe(true)
			mBalanceFragment[position_current]?.load {
				mBalanceFragment[position_current]?.isLoading = false
				mBalanceFragment[position_current]?.onItemsLoadComplete()
			}

			// Returning true marks the editor action as handled.
			true
		}

		fab_refill.setOnClickListener {
			it.isEnabled = false
			val intent = Intent(applicationContext, RefillCreateActivity::class.java)
			// All three screens launched from here use request code 99.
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

	private fun loadData() {
		// uiThread runs the whole body on the main thread; enqueue performs the request in the
		// background.
		doAsync {
			uiThread {
			(findViewById(R.id.tabs) as TabLayout).removeAllTabs()
			balanceType.clear()
			// Added first, so "All" is always position 0 and the API types follow it.
			balanceType.add(BalanceType(null, null, "-2", "0", null, null, "All"))
			val call = ApiInterface.getClient().getBalanceType()
			call.enqueue(object : Callback<BalanceTypeBean>{
				override fun onFailure(call: Call<BalanceTypeBean>, t: Throwable) {
					// A failed request is only logged; no tabs are added and the pager gets no
					// adapter.
					Log.e("feed_network", t.message.toString())
				}

				override fun onResponse(call: Call<BalanceTypeBean>, response: Response<BalanceTypeBean>) {
					val resource = response.body()
					// A null body or an unsuccessful status is silently ignored.
					if(resource!=null && response.isSuccessful){
						if(resource.isError){
							Center.showMessage(this@BalanceActivity, resource.message)
						} else {
							balanceType.addAll(resource.obj)
							balanceType.forEach {
								(findViewById(R.id.tabs) as TabLayout).addTab((findViewById(R.id.tabs) as TabLayout).newTab().setText(it.name))
							}

							// Attaches the adapter and links pager and tabs in both directions;
							// each call adds another pair of listeners.
							setupTabs()
							// Tells the pager that the page count has grown to the size of
							// balanceType.
							mSectionsPagerAdapter?.notifyDataSetChanged()
						}
					}
				}
			})
			}
		}
	}

	fun setupTabs() {
		(findViewById(R.id.container) as ViewPager).adapter = mSectionsPagerAdapter
		(findViewById(R.id.container) as ViewPager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(R.id.tabs) as TabLayout))
		(findViewById(R.id.tabs) as TabLayout).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById(R.id.container) as ViewPager))
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		this.menuInflater.inflate(R.menu.menu_appbar, menu)

		val cart = menu.findItem(R.id.action_cart)
		val cash = menu.findItem(R.id.action_cash)
		val rootView = cart.actionView
		val actionButton = rootView.findViewById(R.id.action_button) as Button
		val cartBadge = cart.actionView.findViewById(R.id.cart_badge) as TextView

		cart.actionView.setOnClickListener { presentActivity(it) }
		actionButton.setOnClickListener { presentActivity(it) }

		cash.title = Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()

		// A count of zero hides the badge instead of showing "0".
		if (Center.cart() == 0) {
			cartBadge.text = ""
			cartBadge.visibility = View.GONE
		} else {
			cartBadge.text = Center.cart().toString()
			cartBadge.visibility = View.VISIBLE
		}

		val cartHave = Center.checkPermission("order")

		// The cart item is shown only when the "order" permission check passes.
		cart.isVisible = cartHave

		return true

	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		when (item?.itemId) {
			R.id.action_cart -> {
				val intent = Intent(this, CartActivity::class.java)
				startActivityForResult(intent, 99)
			}
		}

		// Every item, including the cart after its launch, still goes through the superclass
		// handler.
		return super.onOptionsItemSelected(item)
	}
}
