/*
 * Runs once the menu fragment's view exists: it shows or hides the event pager and its indicator
 * by the mall permission, then sets up the spotlight and starts the rate, car-rate and today's-lot
 * loads.
 */
package com.welnovo.android

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import com.welnovo.android.config.Center
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OnCreateViewAction(private val fragment: MenuFragment, private val view: View) : () -> Unit {
    override fun invoke() {
        val showBanner = Center.checkPermission("mall")
        fragment.view?.findViewById<ViewPager>(R.id.viewPagerEvent)?.visibility = if (showBanner) {
            View.VISIBLE
        } else {
            View.GONE
        }

        fragment.view?.findViewById<PageIndicatorView>(R.id.pageIndicatorView)?.visibility = if (showBanner) {
            View.VISIBLE
        } else {
            View.GONE
        }

        fragment.setSpotlight(view)
        fragment.loadRate(fragment)
        fragment.loadRateCar()
        fragment.loadLotToday()

        // The dismiss goes through a background task back to the UI thread, so it runs after this
        // method returns.
        fragment.doAsync {
            uiThread {
                fragment.progressDialog?.dismiss()
            }
        }
    }
}
