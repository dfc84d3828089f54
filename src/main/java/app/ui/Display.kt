/*
 * Top-level helpers that convert between dp and pixels and read screen size from the application's
 * display metrics, plus the density of an activity's display.
 */
package app.ui

import android.app.Activity
import android.util.DisplayMetrics
import com.qb.battery.App

fun dpToPx(dp: Float): Int {
    val scale = App.instance.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at density
    // 2.75 gives 27.5 + 0.5, so 28 rather than 27.
    return (dp * scale + 0.5f ).toInt()
}

fun getDisplayDensity(activity: Activity): Float {
    val metrics = DisplayMetrics()
    // If the activity has no display, the density comes from the untouched metrics object.
    activity.display?.apply {
        getRealMetrics(metrics)
    }
    return metrics.density
}

fun getScreenHeight(): Int {
    return App.instance.resources.displayMetrics.heightPixels
}

fun getScreenWidth(): Int {
    return App.instance.resources.displayMetrics.widthPixels
}

fun pxToDp(px: Float): Int {
    val scale = App.instance.resources.displayMetrics.density
    return (px / scale + 0.5f).toInt()
}

fun getScreenResolution(): String {
    val dm = App.instance.resources.displayMetrics
    return dm.widthPixels.toString() + "X" + dm.heightPixels
}
