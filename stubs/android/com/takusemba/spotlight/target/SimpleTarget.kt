// Stand-in for Spotlight 1.x (com.takusemba:spotlight, not served by the registry): a target that shows a description
// text above or below the spot.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.Color
import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

class SimpleTarget private constructor(
    private val shape: Shape,
    private val point: PointF,
    private val overlay: View
) : Target {
    override fun getPoint(): PointF = point

    override fun getShape(): Shape = shape

    override fun getOverlay(): View = overlay

    class Builder(private val activity: Activity) {
        private var shape: Shape = Circle(100f)
        private var point = PointF()
        private var description: CharSequence = ""

        fun setShape(shape: Shape): Builder {
            this.shape = shape
            return this
        }

        fun setPoint(view: View): Builder {
            point = centreOf(view)
            return this
        }

        fun setDescription(description: CharSequence): Builder {
            this.description = description
            return this
        }

        fun build(): SimpleTarget {
            val margin = (16 * activity.resources.displayMetrics.density).toInt()
            val screenHeight = activity.window.decorView.height
            val text = TextView(activity)
            text.text = description
            text.setTextColor(Color.WHITE)
            text.textSize = 16f
            text.setPadding(margin, 0, margin, 0)
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            // Text goes above a spot in the lower half of the screen, below one in the upper half.
            if (screenHeight > 0 && point.y > screenHeight / 2f) {
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = (screenHeight - point.y + shape.getHeight() / 2f).toInt() + margin
            } else {
                params.gravity = Gravity.TOP
                params.topMargin = (point.y + shape.getHeight() / 2f).toInt() + margin
            }
            val overlay = FrameLayout(activity)
            overlay.addView(text, params)
            return SimpleTarget(shape, point, overlay)
        }
    }
}
