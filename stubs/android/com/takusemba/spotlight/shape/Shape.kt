// Stand-in for Spotlight 1.x (com.takusemba:spotlight, not served by the registry): the shape cut out of the overlay.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

interface Shape {
    /** Draws the shape centred at [point]; [value] is the animation progress from 0 to 1. */
    fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint)

    fun getHeight(): Int

    fun getWidth(): Int
}
