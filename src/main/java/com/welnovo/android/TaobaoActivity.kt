/*
 * Hosts three tabs, each backed by a fragment created on first use, kept for the life of the
 * activity and swapped into one container. The integer active records the selected tab (0, 1 or
 * 2). The search field and the floating button both read it, so each tab click must set it along
 * with that tab's colours, icon and fragment. Order in onCreate matters: listeners are attached
 * before a simulated click on the first tab applies its styling.
 */
package com.welnovo.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom

class TaobaoActivity : AppCompatActivityCustom() {

    /**
     * Index of the selected tab: 0 for mTaobao, 1 for mShopback, 2 for mBalanceCn. Only the tab
     * click listeners set it, and any other value makes the search and add handlers do nothing.
     */
    var active = 0

    /**
     * Filled on first request by the getter below, so later tab switches reuse one instance and
     * its page and search fields carry over between visits.
     */
    private var mTaobaoFragment : TaobaoFragment? = null
    private fun getTaobaoFragment(): TaobaoFragment = mTaobaoFragment
            ?: TaobaoFragment().apply { mTaobaoFragment = this }

    private var mShopbackFragment : ShopbackFragment? = null
    private fun getShopbackFragment(): ShopbackFragment = mShopbackFragment
            ?: ShopbackFragment().apply { mShopbackFragment = this }

    private var mBalanceCnFragment : BalanceCnFragment? = null
    private fun getBalanceCnFragment(): BalanceCnFragment = mBalanceCnFragment
            ?: BalanceCnFragment().apply { mBalanceCnFragment = this }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_taobao)

        setupViews()

        setupEvent()

        // Runs the mTaobao listener attached in setupEvent, so it must come after that call; it
        // applies the first tab's styling and sets active to 0.
        findViewById<LinearLayout>(R.id.mTaobao).performClick()

        setFragment(getTaobaoFragment())

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The bar was set on the line above, so the non-null assertion holds; the up arrow closes
        // the activity through the listener below.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

    }

    private fun setupViews() {

        // Tab labels come from Center.getResource by key rather than from text in the layout.
        findViewById<TextView>(R.id.mTaobaoTxt).text = Center.getResource(applicationContext, "taobao")
        findViewById<TextView>(R.id.mShopbackTxt).text = Center.getResource(applicationContext, "shop_cashback")
        findViewById<TextView>(R.id.mBalanceCnTxt).text = Center.getResource(applicationContext, "balance_cn")

    }

    fun setupEvent() {

        // Fires for any editor action; the current search text goes to the fragment of the
        // selected tab.
        findViewById<EditText>(R.id.mSearch).setOnEditorActionListener { _, _, _ ->

            hideKeyboard(this)

            when (active) {

                0 -> {

                    // Resets to page 1 so a new query does not continue from an earlier page.
                    // isLoading and setSwipe are set before load, and the load callback clears
                    // them.
                    getTaobaoFragment().page = 1
                    getTaobaoFragment().search = findViewById<EditText>(R.id.mSearch).text.toString()

                    getTaobaoFragment().isLoading = true
                    getTaobaoFragment().setSwipe(true)

                    getTaobaoFragment().load {

                        getTaobaoFragment().isLoading = false
                        getTaobaoFragment().onItemsLoadComplete()

                    }

                }

                1 -> {

                    getShopbackFragment().page = 1
                    getShopbackFragment().search = findViewById<EditText>(R.id.mSearch).text.toString()

                    getShopbackFragment().isLoading = true
                    getShopbackFragment().setSwipe(true)

                    getShopbackFragment().load {

                        getShopbackFragment().isLoading = false
                        getShopbackFragment().onItemsLoadComplete()

                    }

                }

                2 -> {

                    // This tab has no page or loading flags; only the search text is set before
                    // load.
                    getBalanceCnFragment().search = findViewById<EditText>(R.id.mSearch).text.toString()
                    getBalanceCnFragment().load()

                }

            }

            // Returning true marks the editor action as handled.
            true

        }

        findViewById<FloatingActionButton>(R.id.mAdd).setOnClickListener {

            // All three screens are started with request code 99, so the code alone does not tell
            // which one returned.
            when (active) {

                0 -> startActivityForResult(Intent(applicationContext, TaobaoCreateActivity::class.java), 99)

                1 -> startActivityForResult(Intent(applicationContext, ShopbackCreateActivity::class.java), 99)

                2 -> startActivityForResult(Intent(applicationContext, YuanWithdrawActivity::class.java), 99)

            }

        }

        // Each tab listener highlights its own background and label, greys the other two, then
        // swaps in its fragment and updates active.
        findViewById<LinearLayout>(R.id.mTaobao).setOnClickListener {

            findViewById<FloatingActionButton>(R.id.mAdd).setImageResource(R.drawable.ic_add_black_24dp)

            this.findViewById<LinearLayout>(R.id.mBackground1).setBackgroundResource(R.color.colorAccent)
            this.findViewById<LinearLayout>(R.id.mBackground2).setBackgroundResource(R.color.colorWhite)
            this.findViewById<LinearLayout>(R.id.mBackground3).setBackgroundResource(R.color.colorWhite)

            this.findViewById<TextView>(R.id.mTaobaoTxt).setTextColor(Color.WHITE)
            this.findViewById<TextView>(R.id.mShopbackTxt).setTextColor(Color.GRAY)
            this.findViewById<TextView>(R.id.mBalanceCnTxt).setTextColor(Color.GRAY)

            setFragment(getTaobaoFragment())

            active = 0

        }

        findViewById<LinearLayout>(R.id.mShopback).setOnClickListener {

            findViewById<FloatingActionButton>(R.id.mAdd).setImageResource(R.drawable.ic_add_black_24dp)

            this.findViewById<LinearLayout>(R.id.mBackground2).setBackgroundResource(R.color.colorAccent)
            this.findViewById<LinearLayout>(R.id.mBackground1).setBackgroundResource(R.color.colorWhite)
            this.findViewById<LinearLayout>(R.id.mBackground3).setBackgroundResource(R.color.colorWhite)

            this.findViewById<TextView>(R.id.mShopbackTxt).setTextColor(Color.WHITE)
            this.findViewById<TextView>(R.id.mTaobaoTxt).setTextColor(Color.GRAY)
            this.findViewById<TextView>(R.id.mBalanceCnTxt).setTextColor(Color.GRAY)

            setFragment(getShopbackFragment())

            active = 1
        }

        findViewById<LinearLayout>(R.id.mBalanceCn).setOnClickListener {

            // The balance tab shows the withdraw icon on the button; the other two tabs set it
            // back to the add icon.
            findViewById<FloatingActionButton>(R.id.mAdd).setImageResource(R.drawable.withdraw)

            this.findViewById<LinearLayout>(R.id.mBackground3).setBackgroundResource(R.color.colorAccent)
            this.findViewById<LinearLayout>(R.id.mBackground2).setBackgroundResource(R.color.colorWhite)
            this.findViewById<LinearLayout>(R.id.mBackground1).setBackgroundResource(R.color.colorWhite)

            this.findViewById<TextView>(R.id.mBalanceCnTxt).setTextColor(Color.WHITE)
            this.findViewById<TextView>(R.id.mShopbackTxt).setTextColor(Color.GRAY)
            this.findViewById<TextView>(R.id.mTaobaoTxt).setTextColor(Color.GRAY)

            setFragment(getBalanceCnFragment())

            active = 2
        }
    }

    /**
     * Replaces whatever fragment is in mContentTaobao; commit schedules the change rather than
     * applying it at once.
     */
    private fun setFragment(fragment: Fragment) {

        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.mContentTaobao, fragment)

        transaction.commit()

    }

}
