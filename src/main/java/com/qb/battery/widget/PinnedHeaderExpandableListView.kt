package com.qb.battery.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ExpandableListView

/**
 * An ExpandableListView that pins the header view of its listener over the top of the list for
 * the first visible group; the next group's row pushes it up as it arrives.
 */
class PinnedHeaderExpandableListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExpandableListView(context, attrs) {

    interface OnHeaderUpdateListener {
        /** The view to pin, or null to pin nothing. */
        fun getHeaderView(): ViewGroup?

        /** Fills headerView for the group now at the top. */
        fun updateHeader(headerView: ViewGroup?, firstVisibleGroupPos: Int)

        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var headerUpdateListener: OnHeaderUpdateListener? = null
    private var headerView: ViewGroup? = null
    private var groupClickListener: OnGroupClickListener? = null
    private var isHeaderGroupClickable = true
    private var headerGroup = -1
    private var headerOffset = 0
    private var headerTouched = false

    fun setOnHeaderUpdateListener(listener: OnHeaderUpdateListener?) {
        headerUpdateListener = listener
        headerView = listener?.getHeaderView()?.apply {
            if (layoutParams == null) layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        headerGroup = -1
        requestLayout()
    }

    /**
     * Sets the group click listener; with isHeaderGroupClickable a tap on the pinned header
     * clicks the group it stands for.
     */
    fun setOnGroupClickListener(listener: OnGroupClickListener?, isHeaderGroupClickable: Boolean) {
        super.setOnGroupClickListener(listener)
        groupClickListener = listener
        this.isHeaderGroupClickable = isHeaderGroupClickable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        headerView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        headerView?.let { it.layout(0, 0, it.measuredWidth, it.measuredHeight) }
        refreshHeader()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val header = headerView ?: return
        if (headerGroup < 0) return
        canvas.save()
        canvas.translate(0f, headerOffset.toFloat())
        drawChild(canvas, header, drawingTime)
        canvas.restore()
    }

    // AbsListView calls this whenever its items scroll.
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        refreshHeader()
        headerUpdateListener?.onScrollChanged(l, t, oldl, oldt)
    }

    private fun refreshHeader() {
        val header = headerView ?: return
        val packed = getExpandableListPosition(firstVisiblePosition)
        // A list header view (no group) at the top pins nothing.
        val group = if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) -1 else getPackedPositionGroup(packed)
        if (group != headerGroup) {
            headerGroup = group
            if (group >= 0) {
                headerUpdateListener?.updateHeader(header, group)
                header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
                header.layout(0, 0, header.measuredWidth, header.measuredHeight)
            }
        }
        if (group >= 0) {
            val nextGroupRow = getChildAt(getFlatListPosition(getPackedPositionForGroup(group + 1)) - firstVisiblePosition)
            headerOffset = minOf(0, (nextGroupRow?.top ?: Int.MAX_VALUE) - header.height)
        }
        invalidate()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val header = headerView
        // A gesture that starts on the pinned header belongs to the header, not to the rows below it.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            headerTouched = header != null && headerGroup >= 0 && ev.y < header.height + headerOffset
        }
        if (header == null || !headerTouched) return super.dispatchTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_UP && isHeaderGroupClickable) {
            val group = headerGroup
            val handled = groupClickListener?.onGroupClick(this, header, group, expandableListAdapter.getGroupId(group)) ?: false
            if (!handled) {
                if (isGroupExpanded(group)) collapseGroup(group) else expandGroup(group)
            }
        }
        return true
    }
}
