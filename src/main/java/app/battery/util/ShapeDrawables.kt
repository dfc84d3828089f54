/*
 * Builds a GradientDrawable from a shape type, fill colour, optional corner radii and a stroke
 * width that is scaled by getDensity into pixels.
 */
package app.battery.util

import android.content.Context
import android.graphics.drawable.GradientDrawable
import app.ui.getDensity

object ShapeDrawables {

    /**
     * typeValue matches GradientDrawable's RECTANGLE, OVAL and LINE constants, 0, 1 and 2, and is
     * passed straight to its shape.
     */
    enum class ShapeType(val typeValue: Int) {
        RECTANGLE(0), // 矩形
        OVAL(1), // 椭圆
        LINE(2) //直线
    }

    fun createDrawable(
        mContext: Context?,
        shape: ShapeType,
        fillColor: Int,
        strokeColor: Int,
        strokeWidth: Float,
        roundRadius: FloatArray?
    ): GradientDrawable? {
        val drawable = GradientDrawable()
        drawable.setColor(fillColor)
        drawable.cornerRadii = roundRadius
        // A zero or negative width gives a zero-width stroke.
        if (strokeWidth <= 0f) {
            drawable.setStroke(0, strokeColor)
        } else {
            // 描边宽度按屏幕密度换算为像素，至少 1px
            var intValue = (strokeWidth * getDensity()).toInt()
            // For example, 0.3 at density 2.0 gives 0.6, which truncates to 0 and is raised to 1.
            if (intValue <= 0) {
                intValue = 1
            }
            drawable.setStroke(intValue, strokeColor)
        }
        drawable.shape = shape.typeValue
        return drawable
    }
}
