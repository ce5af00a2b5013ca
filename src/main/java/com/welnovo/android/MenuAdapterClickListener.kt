/*
 * Handles taps on one menu entry by opening the screen that matches the item's name. Items flagged
 * as coming soon ignore the tap. For other items the tapped view is disabled first and enabled
 * again once its branch has run. Most names start an activity for result from the menu fragment
 * with request code 99. The instruction entry instead shows an instruction and re-enables the view
 * from a close callback. The map entry opens a geo URI built from stored coordinates. A name that
 * matches no branch leaves the view disabled.
 */
package com.welnovo.android

import android.content.Intent
import android.net.Uri
import android.view.View
import com.welnovo.android.config.Center
import com.welnovo.android.models.MenuItem

/**
 * Bound to one adapter and one item. The adapter's fragment supplies the activity used as the
 * intent context and is the target of every launch.
 */
internal class MenuAdapterClickListener(private val adapter: MenuFragment.MenuAdapter, private val item: MenuItem) : View.OnClickListener {
    override fun onClick(view: View) {
        // Returns before disabling, so a coming-soon item keeps its enabled state and opens
        // nothing.
        if (item.isComing) return
        view.isEnabled = false
        when (item.name) {

            "order" -> {
                val intent = Intent(adapter.fragment.activity, OrderActivity::class.java)
                // The order screen opens on page 0 when Center.order() returns 0 and on page 2 for
                // any other value. For example, 3 gives page 2.
                intent.putExtra("page", if (Center.order() == 0) {
                    0
                } else {
                    2
                })
                // The activity is started through the fragment rather than the activity, so the
                // result for code 99 is delivered to the fragment's onActivityResult.
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "payment" -> {
                val intent = Intent(adapter.fragment.activity, PaymentActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "balance" -> {
                val intent = Intent(adapter.fragment.activity, BalanceActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "point" -> {
                val intent = Intent(adapter.fragment.activity, PointActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "mall" -> {
                val intent = Intent(adapter.fragment.activity, MallActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "alipay" -> {
                val intent = Intent(adapter.fragment.activity, AlipayActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "refill" -> {
                val intent = Intent(adapter.fragment.activity, RefillActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "transfer" -> {
                val intent = Intent(adapter.fragment.activity, TransferActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }
            "export" -> {
                val intent = Intent(adapter.fragment.activity, ExportActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "goodsconfirm" -> {
                val intent = Intent(adapter.fragment.activity, GoodActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "lost_package" -> {
                val intent = Intent(adapter.fragment.activity, LostpackageActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "line_notify" -> {
                val intent = Intent(adapter.fragment.activity, LineNotifyActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }

            "taobao" -> {
                val intent = Intent(adapter.fragment.activity, TaobaoActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }
            "notice" -> {
                val intent = Intent(adapter.fragment.activity, NoticeActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }
            "tracking" -> {
                val intent = Intent(adapter.fragment.activity, TrackingActivity::class.java)
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }
            "instruction" -> {
                val activity = adapter.fragment.activity!!
                // The item is re-enabled only once the instruction is closed
                Center.showInstruction(activity, {
                    // The first callback restarts the spotlight on the fragment's view. It is
                    // skipped when the view has already been destroyed.
                    if (adapter.fragment.view != null) {
                        adapter.fragment.startSpotlight(adapter.fragment.view!!)
                    }
                }, {
                    view.isEnabled = true
                })
            }

            "map" -> {
                // The coordinates come from named resources read through the application context,
                // and they are inserted into the URI exactly as read.
                val latitude = Center.getResource(adapter.fragment.activity!!.applicationContext, "lat")
                val longitude = Center.getResource(adapter.fragment.activity!!.applicationContext, "longi")
                // For example, lat 13.7 and longi 100.5 give "geo:13.7,100.5?q=13.7,100.5", so the
                // map both centers on and marks the same point.
                val options = "geo:$latitude,$longitude?q=$latitude,$longitude"
                // The intent is implicit, so any installed app that handles geo URIs can open it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(options))
                adapter.fragment.startActivityForResult(intent, 99)
                view.isEnabled = true
            }
        }
    }
}
