// Stand-in for Spotlight 1.x (com.takusemba:spotlight, not served by the registry): one step of a tour.
package com.takusemba.spotlight.target

import android.graphics.PointF
import android.view.View
import com.takusemba.spotlight.shape.Shape

interface Target {
    /** Centre of the spot, in window coordinates. */
    fun getPoint(): PointF

    fun getShape(): Shape

    /** View shown over the whole screen while this target is the current one. */
    fun getOverlay(): View?
}

internal fun centreOf(view: View): PointF {
    val location = IntArray(2)
    view.getLocationInWindow(location)
    return PointF(location[0] + view.width / 2f, location[1] + view.height / 2f)
}
