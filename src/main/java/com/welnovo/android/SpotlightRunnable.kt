/*
 * Builds and starts a two-step spotlight tour over the search field and then the search button of
 * the given view. Each target gets an overlay from Center with a text resource, a shape sized from
 * the view's current size, and a close button. SpotlightStateListener clears and later reads the
 * fragment's isSkip flag, while CloseSpotlightListener sets it. As a result, closing through the
 * button avoids the product load that a finished tour triggers.
 */
package com.welnovo.android

import android.util.DisplayMetrics
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.CustomTarget
import com.welnovo.android.config.Center
import com.welnovo.android.shape.RoundedRectangle

class SpotlightRunnable(val fragment: MenuFragment, val view: View): Runnable {
    override fun run() {
        val customTargets = ArrayList<CustomTarget>()

        // Puts the resource text into the search field before the tour highlights it.
        view.findViewById<EditText>(R.id.txtSearch).setText(Center.getResource(fragment.activity!!.applicationContext, "test_url"))
        val metrics = DisplayMetrics()
        fragment.activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val edtSearchCustomTargetView = Center.getCustomTargetForFragment(fragment.layoutInflater, null, view.findViewById<EditText>(R.id.txtSearch), metrics)
        edtSearchCustomTargetView.findViewById<TextView>(R.id.custom_text).text = Center.getResource(fragment.activity!!.applicationContext, "instruction_url_product")
        // Width and height are read at this point, so a view that is not yet laid out gives a
        // zero-size highlight.
        customTargets.add(CustomTarget.Builder(fragment.activity!!)
                .setShape(RoundedRectangle(view.findViewById<EditText>(R.id.txtSearch).height.toFloat(),
                        view.findViewById<EditText>(R.id.txtSearch).width.toFloat(), 25f))
                .setOverlay(edtSearchCustomTargetView)
                .setPoint(view.findViewById<EditText>(R.id.txtSearch))
                .build())

        val btnSearchCustomTargetView = Center.getCustomTargetForFragment(fragment.layoutInflater, null, view.findViewById<ImageButton>(R.id.mButtonSearch), metrics)
        btnSearchCustomTargetView.findViewById<TextView>(R.id.custom_text).text = Center.getResource(fragment.activity!!.applicationContext, "instruction_url_search")
        // The circle's radius is half the button's height, so a 48-pixel button gives a radius of
        // 24.
        customTargets.add(CustomTarget.Builder(fragment.activity!!)
                .setShape(Circle(view.findViewById<ImageButton>(R.id.mButtonSearch).height/2.0f))
                .setOverlay(btnSearchCustomTargetView)
                .setPoint(view.findViewById<ImageButton>(R.id.mButtonSearch))
                .build())

        val spotlight = Spotlight.with(fragment.activity!!)
                .setOverlayColor(R.color.background)
                .setDuration(50L)
                .setAnimation(DecelerateInterpolator(2f))
                .setTargets(customTargets)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(SpotlightStateListener(this))
        spotlight.start()
        // One listener serves the close buttons of both overlays, because both close the same
        // spotlight.
        val closeSpotlightListener = CloseSpotlightListener(this, spotlight)
        edtSearchCustomTargetView.findViewById<Button>(R.id.close_spotlight).setOnClickListener(closeSpotlightListener)
        btnSearchCustomTargetView.findViewById<Button>(R.id.close_spotlight).setOnClickListener(closeSpotlightListener)


    }
}
