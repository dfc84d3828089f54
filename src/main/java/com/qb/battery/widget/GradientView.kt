package com.qb.battery.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A background whose colour moves from one colour through an optional middle one to a last one.
 */
class GradientView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface OnColorChangeListener {
        fun onColorChange(color: Int)
    }

    private var animator: ValueAnimator? = null

    /**
     * Animates the background from begin through middle (0 = no middle colour) to end over
     * duration ms, handing every frame's colour to the listener.
     */
    fun startGradient(duration: Long, begin: Int, middle: Int, end: Int, listener: OnColorChangeListener?) {
        animator?.cancel()
        val colors = if (middle == 0) intArrayOf(begin, end) else intArrayOf(begin, middle, end)
        animator = ValueAnimator.ofArgb(*colors).apply {
            this.duration = duration
            addUpdateListener {
                val color = it.animatedValue as Int
                setBackgroundColor(color)
                listener?.onColorChange(color)
            }
            start()
        }
    }

    fun startColorAnimation(duration: Long, begin: Int, middle: Int, end: Int, listener: OnColorChangeListener?) =
        startGradient(duration, begin, middle, end, listener)

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
