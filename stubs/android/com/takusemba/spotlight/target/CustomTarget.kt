// Stand-in for Spotlight 1.x (com.takusemba:spotlight, not served by the registry): a target with the caller's overlay view.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import android.view.View
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

class CustomTarget private constructor(
    private val shape: Shape,
    private val point: PointF,
    private val overlay: View?
) : Target {
    override fun getPoint(): PointF = point

    override fun getShape(): Shape = shape

    override fun getOverlay(): View? = overlay

    class Builder(@Suppress("unused") private val activity: Activity) {
        private var shape: Shape = Circle(100f)
        private var point = PointF()
        private var overlay: View? = null

        fun setShape(shape: Shape): Builder {
            this.shape = shape
            return this
        }

        fun setPoint(view: View): Builder {
            point = centreOf(view)
            return this
        }

        fun setOverlay(overlay: View): Builder {
            this.overlay = overlay
            return this
        }

        fun build(): CustomTarget = CustomTarget(shape, point, overlay)
    }
}
