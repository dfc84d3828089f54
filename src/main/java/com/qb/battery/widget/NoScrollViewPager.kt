/*
 * One flag, canSliding, controls both touch hooks. While it is false, the pager neither intercepts
 * nor consumes touches, so its children still receive them and a drag never starts.
 */
package com.qb.battery.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; pages then change only through currentItem.
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var canSliding = true

    fun setCanSliding(canSliding: Boolean) {
        this.canSliding = canSliding
    }

    /**
     * When canSliding is false, short-circuiting skips super entirely, so ViewPager never begins
     * tracking a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = canSliding && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = canSliding && super.onTouchEvent(ev)
}
