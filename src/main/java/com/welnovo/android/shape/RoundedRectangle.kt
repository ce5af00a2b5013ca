/*
 * Draws the spotlight's highlight by scaling the full width and height with the animation value
 * around the target point.
 */
package com.welnovo.android.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import com.takusemba.spotlight.shape.Shape

/**
 * A tour highlight in the form of a rounded rectangle, centred on the target and grown with the
 * animation value.
 */
class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) : Shape {

    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
        // For example, width 200 at value 0.5 gives a half-width of 50, so the rectangle is 100
        // wide; value 1 draws the full size.
        val halfWidth = width / 2 * value
        val halfHeight = height / 2 * value
        val rect = RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun getHeight(): Int {
        return height.toInt()
    }

    override fun getWidth(): Int {
        return width.toInt()
    }
}
