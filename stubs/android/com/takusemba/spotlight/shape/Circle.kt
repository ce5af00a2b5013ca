// Stand-in for Spotlight 1.x (com.takusemba:spotlight, not served by the registry): a circular spot.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

class Circle(private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
        canvas.drawCircle(point.x, point.y, value * radius, paint)
    }

    override fun getHeight(): Int = (radius * 2).toInt()

    override fun getWidth(): Int = (radius * 2).toInt()
}
