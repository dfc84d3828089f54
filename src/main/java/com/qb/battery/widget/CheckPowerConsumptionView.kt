package com.qb.battery.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * One row of the power consumption check: its title and a bar that fills while the row is checked.
 */
class CheckPowerConsumptionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface Listener {
        fun onFinished()
    }

    private val titleView = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var listener: Listener? = null

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Fills the bar over CHECK_DURATION ms, then tells the listener the row is done.
     */
    fun start() {
        ObjectAnimator.ofInt(progressBar, "progress", 0, progressBar.max).apply {
            duration = CHECK_DURATION
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    listener?.onFinished()
                }
            })
            start()
        }
    }

    companion object {
        private const val CHECK_DURATION = 1000L
    }
}
