// Stand-in for UMeng analytics (com.umeng.analytics.MobclickAgent): nothing leaves the device; the events,
// the signed-in user and the page in front are kept in memory, where a test can read them.
package com.umeng.analytics

import android.content.Context
import java.util.Collections

object MobclickAgent {
    /** Event ids in the order they were given. */
    @JvmField
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The user given to onProfileSignIn. */
    @JvmStatic
    var userId: String? = null
        private set

    /** Class name of the page between onResume and onPause, else null. */
    @JvmStatic
    var currentPage: String? = null
        private set

    @JvmStatic
    fun onResume(context: Context) {
        currentPage = context.javaClass.name
    }

    @JvmStatic
    fun onPause(context: Context) {
        currentPage = null
    }

    @JvmStatic
    fun onProfileSignIn(userId: String) {
        this.userId = userId
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        events.add(eventId)
    }
}
