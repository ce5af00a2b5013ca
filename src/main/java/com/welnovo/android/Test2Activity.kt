/*
 * Shows a layout that can open with a circular reveal from a point passed in the starting intent
 * and close with the reverse animation. onCreate reads the two coordinates from the intent extras
 * and hides the root view. It then waits for the first layout pass before calling revealActivity,
 * because the radius depends on the view's measured size. unRevealActivity shrinks the circle back
 * to the point stored in revealX and revealY, then finishes the activity.
 */
package com.welnovo.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator

import com.welnovo.android.extensions.AppCompatActivityCustom

class Test2Activity : AppCompatActivityCustom() {

    internal lateinit var rootLayout: View

    /**
     * Centre of the reveal in rootLayout coordinates, kept so the closing animation shrinks to the
     * same point; stays 0 when not supplied.
     */
    private var revealX: Int = 0
    private var revealY: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test2)

        val intent = intent

        rootLayout = findViewById(R.id.root_layout)

        // The animation runs only on first creation, not after recreation from saved state, only
        // on Lollipop or later, and only when both coordinates are present; otherwise the view is
        // shown at once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {

            // Hidden until the reveal starts, so the full layout does not appear before the
            // animation.
            rootLayout.visibility = View.INVISIBLE

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0)
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0)



            val viewTreeObserver = rootLayout.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                // Start the reveal once the layout has its size
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        revealActivity(revealX, revealY)
                        // Removed after the first call so later layout passes do not restart the
                        // reveal.
                        rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else {
            rootLayout.visibility = View.VISIBLE
        }
    }

    protected fun revealActivity(x: Int, y: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The end radius is 10% past the longer side; for example, a 1080 by 1920 view gives
            // 1920 * 1.1 = 2112.
            val finalRadius = (rootLayout.width.coerceAtLeast(rootLayout.height) * 1.1).toFloat()

            val circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0f, finalRadius)
            // 400 ms, the same length as the closing animation in unRevealActivity.
            circularReveal.duration = 400
            circularReveal.interpolator = AccelerateInterpolator()

            rootLayout.visibility = View.VISIBLE
            circularReveal.start()
        } else {
            finish()
        }
    }

    protected fun unRevealActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish()
        } else {
            val finalRadius = (rootLayout.width.coerceAtLeast(rootLayout.height) * 1.1).toFloat()
            val circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, finalRadius, 0f)
            circularReveal.duration = 400
            circularReveal.addListener(object : AnimatorListenerAdapter() {
                // The view is hidden once the circle reaches zero, and only then is the activity
                // finished, so the animation plays in full.
                override fun onAnimationEnd(animation: Animator) {
                    rootLayout.visibility = View.INVISIBLE
                    finish()
                }
            })

            circularReveal.start()
        }
    }

    companion object {

        /**
         * Intent extra keys for the reveal centre; callers store int values under them.
         */
        val EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X"
        val EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y"
    }
}
