// Stand-in for hanks PasscodeView (com.hanks.passcodeview, jitpack fork with setIsAutoClear/setIsAutoNext; not served
// by the registry): a tip text, one dot per digit and a number pad (digits 0-9 and delete). In set mode the first entry
// is asked again and must match; in check mode the entry must equal localPasscode.
package com.hanks.passcodeview

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Only LinearLayout's own attributes are applied. The library reads its passcode attributes, such
 * as length, type and tips, from XML, but here they have to be set in code.
 */
class PasscodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    object PasscodeViewType {
        const val TYPE_SET_PASSCODE = 0
        const val TYPE_CHECK_PASSCODE = 1
    }

    interface PasscodeViewListener {
        fun onFail(wrongNumber: String?)

        fun onSuccess(number: String?)
    }

    var correctStatusColor = Color.parseColor("#43A047")
    var firstInputTip = ""
    var passcodeType = PasscodeViewType.TYPE_CHECK_PASSCODE
        set(value) {
            field = value
            reset()
        }
    var passcodeLength = 4
        set(value) {
            field = value
            reset()
        }
    var localPasscode = ""

    private val density = resources.displayMetrics.density
    private val tipView = TextView(context)
    private val dotsView = LinearLayout(context)
    private val typed = StringBuilder()
    private var firstEntry: String? = null
    private var dotState = DotState.NORMAL
    private var listener: PasscodeViewListener? = null
    private var isAutoClear = false
    private var isAutoNext = true
    private var durationAnimation = 300

    private enum class DotState { NORMAL, CORRECT, WRONG }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val gap = dp(16)

        tipView.gravity = Gravity.CENTER
        tipView.textSize = 16f
        tipView.setTextColor(NUMBER_COLOR)
        addView(tipView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = gap })

        dotsView.orientation = HORIZONTAL
        dotsView.gravity = Gravity.CENTER
        addView(dotsView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = gap
            bottomMargin = gap
        })

        val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", DELETE))
        for (row in keys) {
            val rowView = LinearLayout(context)
            rowView.orientation = HORIZONTAL
            rowView.gravity = Gravity.CENTER
            for (key in row) {
                val params = LayoutParams(dp(72), dp(72)).apply { setMargins(dp(8), dp(4), dp(8), dp(4)) }
                if (key.isEmpty()) {
                    rowView.addView(View(context), params)
                    continue
                }
                val button = Button(context)
                button.text = key
                button.contentDescription = key
                button.textSize = if (key == DELETE) 14f else 22f
                button.setOnClickListener { if (key == DELETE) deleteDigit() else typeDigit(key) }
                rowView.addView(button, params)
            }
            addView(rowView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        reset()
    }

    fun setListener(listener: PasscodeViewListener): PasscodeView {
        this.listener = listener
        return this
    }

    /** With true, a wrong entry is cleared at once so the next can be typed. */
    fun setIsAutoClear(isAutoClear: Boolean): PasscodeView {
        this.isAutoClear = isAutoClear
        return this
    }

    /** With true, an entry is checked as soon as its last digit is typed (the pad has no OK key, so false leaves it waiting for a delete). */
    fun setIsAutoNext(isAutoNext: Boolean): PasscodeView {
        this.isAutoNext = isAutoNext
        return this
    }

    /** Length in milliseconds of the shake shown on a wrong entry. */
    fun setDurationAnimation(duration: Int): PasscodeView {
        durationAnimation = duration
        return this
    }

    fun updateFirstInputTip() {
        if (firstEntry == null) showTip(firstInputTip, NUMBER_COLOR)
    }

    private fun reset() {
        typed.setLength(0)
        firstEntry = null
        dotState = DotState.NORMAL
        showTip(firstInputTip, NUMBER_COLOR)
        dotsView.removeAllViews()
        repeat(passcodeLength) {
            dotsView.addView(View(context), LayoutParams(dp(14), dp(14)).apply { setMargins(dp(8), 0, dp(8), 0) })
        }
        updateDots()
    }

    private fun typeDigit(digit: String) {
        if (typed.length >= passcodeLength) return
        dotState = DotState.NORMAL
        typed.append(digit)
        updateDots()
        if (typed.length == passcodeLength && isAutoNext) complete()
    }

    private fun deleteDigit() {
        dotState = DotState.NORMAL
        if (typed.isNotEmpty()) typed.setLength(typed.length - 1)
        updateDots()
    }

    private fun complete() {
        val number = typed.toString()
        if (passcodeType == PasscodeViewType.TYPE_SET_PASSCODE) {
            val first = firstEntry
            when {
                first == null -> {
                    firstEntry = number
                    typed.setLength(0)
                    showTip(SECOND_INPUT_TIP, NUMBER_COLOR)
                    updateDots()
                }
                first == number -> succeed(number)
                else -> fail(number, MISMATCH_TIP)
            }
        } else {
            if (number == localPasscode) succeed(number) else fail(number, null)
        }
    }

    private fun succeed(number: String) {
        dotState = DotState.CORRECT
        updateDots()
        listener?.onSuccess(number)
    }

    private fun fail(number: String, tip: String?) {
        dotState = DotState.WRONG
        if (tip != null) showTip(tip, WRONG_COLOR)
        if (isAutoClear) typed.setLength(0)
        updateDots()
        ObjectAnimator.ofFloat(dotsView, "translationX", 0f, dp(12).toFloat(), -dp(12).toFloat(), dp(6).toFloat(), 0f)
            .setDuration(durationAnimation.toLong())
            .start()
        listener?.onFail(number)
    }

    private fun updateDots() {
        for (i in 0 until dotsView.childCount) {
            val filled = i < typed.length
            val color = when (dotState) {
                DotState.CORRECT -> correctStatusColor
                DotState.WRONG -> WRONG_COLOR
                DotState.NORMAL -> NUMBER_COLOR
            }
            val dot = GradientDrawable()
            dot.shape = GradientDrawable.OVAL
            dot.setStroke(dp(2), color)
            dot.setColor(if (filled || dotState == DotState.WRONG) color else Color.TRANSPARENT)
            dotsView.getChildAt(i).background = dot
        }
    }

    private fun showTip(text: String, color: Int) {
        tipView.text = text
        tipView.setTextColor(color)
    }

    private fun dp(value: Int): Int = (value * density).toInt()

    /**
     * The second-entry and mismatch tips are fixed English texts in this stub, while the library
     * lets both be set through XML attributes or setters.
     */
    private companion object {
        const val DELETE = "DEL"
        const val SECOND_INPUT_TIP = "Enter the passcode again"
        const val MISMATCH_TIP = "The passcodes do not match"
        val NUMBER_COLOR = Color.parseColor("#424242")
        val WRONG_COLOR = Color.parseColor("#E53935")
    }
}
