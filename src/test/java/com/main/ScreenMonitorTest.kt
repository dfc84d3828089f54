/*
 * Checks that ScreenMonitor reports the app moving to the foreground and background. MainActivity
 * is driven through setup, stop and restart, with the main looper idled after each step. The
 * registered callback must see foreground, background and foreground in that order. Analytics must
 * count two app_foreground events, one for each foreground.
 */
package com.main

import com.qb.battery.AppRule
import com.qb.battery.module.home.ui.MainActivity
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenMonitorTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun foregroundAndBackgroundReachTheCallbackAndAnalytics() {
        // app_start is already recorded once the application has started, before anything in this
        // test runs.
        assertTrue("app_start" in MobclickAgent.events)
        val seen = mutableListOf<String>()
        ScreenMonitor.getInstance().register(object : ScreenMonitor.Callback {
            override fun onForeground() { seen += "foreground" }
            override fun onBackground() { seen += "background" }
            override fun onTick() {}
        }, null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.idle()
        // Pausing and stopping the only started activity is what sends the app to the background
        // here.
        main.pause().stop()
        rule.idle()
        main.restart()
        rule.idle()
        assertEquals(listOf("foreground", "background", "foreground"), seen)
        // Only foreground moves are counted here; the background in between adds no app_foreground
        // event.
        assertEquals(2, MobclickAgent.events.count { it == "app_foreground" })
    }
}
