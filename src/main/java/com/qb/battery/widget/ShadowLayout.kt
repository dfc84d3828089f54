package com.qb.battery.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container that draws a rounded white card with a soft drop shadow behind its children.
 */
class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val radius = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(radius / 2, 0f, radius / 4, 0x33000000)
    }

    init {
        // The shadow layer is drawn only in software; the padding leaves room for it.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
        val inset = radius.toInt()
        setPadding(inset, inset, inset, inset)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(
            paddingLeft.toFloat(), paddingTop.toFloat(),
            (width - paddingRight).toFloat(), (height - paddingBottom).toFloat(),
            radius, radius, paint
        )
    }
}
