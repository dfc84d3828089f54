package lib.common.util

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * 页面是否还活着，异步回调更新界面前先判断
 */
object ActivityHelper {

    /**
     * Returns the object itself; it adds no separate state.
     */
    val instance get() = this

    fun isActivityAlive(activity: Activity?) = activity != null && !activity.isFinishing && !activity.isDestroyed

    /**
     * A fragment counts as alive only while it is added and its activity is non-null, not
     * finishing and not destroyed.
     */
    fun isAlive(fragment: Fragment) = fragment.isAdded && isActivityAlive(fragment.activity)
}
