/*
 * Forwards an event id to MobclickAgent, with the application instance as context.
 */
package app.battery.util

import com.qb.battery.App
import com.umeng.analytics.MobclickAgent

/**
 * 统计事件，交给友盟
 */
object Analytics {

    fun onEvent(eventId: String) {
        MobclickAgent.onEvent(App.instance, eventId)
    }
}
