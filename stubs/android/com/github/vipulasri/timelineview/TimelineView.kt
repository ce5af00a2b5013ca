// Stand-in for vipulasri Timeline-View (com.github.vipulasri:timelineview, not served by the registry): a vertical
// timeline cell drawing a marker in its centre and line segments above and below it; the first row has no line above,
// the last none below.
package com.github.vipulasri.timelineview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * The library's XML attributes, such as marker, line colours and line size, are not read here, so
 * anything set in a layout is ignored. The library's view applies them. Line colour and marker
 * size are fixed.
 */
class TimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val markerSize = (20 * density).toInt()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9E9E9E")
        strokeWidth = 2 * density
    }
    private var marker: Drawable? = null
    private var drawStartLine = true
    private var drawEndLine = true

    fun setMarker(marker: Drawable) {
        this.marker = marker
        invalidate()
    }

    fun initLine(viewType: Int) {
        drawStartLine = viewType == LineType.NORMAL || viewType == LineType.END
        drawEndLine = viewType == LineType.NORMAL || viewType == LineType.BEGIN
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(markerSize + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(markerSize + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        val centreX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val half = markerSize / 2f
        if (drawStartLine) canvas.drawLine(centreX, 0f, centreX, centreY - half, linePaint)
        if (drawEndLine) canvas.drawLine(centreX, centreY + half, centreX, height.toFloat(), linePaint)
        marker?.let {
            it.setBounds((centreX - half).toInt(), (centreY - half).toInt(), (centreX + half).toInt(), (centreY + half).toInt())
            it.draw(canvas)
        }
    }

    object LineType {
        const val NORMAL = 0
        const val BEGIN = 1
        const val END = 2
        const val ONLYONE = 3
    }

    companion object {
        @JvmStatic
        fun getTimeLineViewType(position: Int, totalSize: Int): Int = when {
            totalSize == 1 -> LineType.ONLYONE
            position == 0 -> LineType.BEGIN
            position == totalSize - 1 -> LineType.END
            else -> LineType.NORMAL
        }
    }
}
