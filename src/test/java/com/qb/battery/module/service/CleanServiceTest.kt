/*
 * Checks the ongoing notification that CleanService posts and the four shortcut buttons in it. The
 * test starts MainActivity and agrees to privacy so that the app starts the service, then runs
 * that exact start intent through a built service. It then inflates the notification's custom view
 * and clicks each shortcut in turn, checking the screen it opens and the analytics event that
 * screen records.
 */
package com.qb.battery.module.service

import android.app.Activity
import android.app.Notification
import android.view.View
import android.widget.FrameLayout
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.battery.BatteryCoolingScanActivity
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.clean.PhoneCleanActivity
import com.qb.battery.module.home.ui.MainActivity
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CleanServiceTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun notificationShortcutsOpenTheirScreensMarkedFromTheNotification() {
        // the home tab starts the service once the installed-app scan is summed
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.app.onPrivacyAgreed()
        rule.waitFor { shadowOf(rule.app).peekNextStartedService() != null }
        // nextStartedService takes the intent off the queue, whereas peek above only looked at it.
        val start = shadowOf(rule.app).nextStartedService
        val service = Robolectric.buildService(CleanService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Applying the RemoteViews to a real parent gives views that can be clicked, and their
        // launches show up among the shadow application's started activities.
        val shortcuts = notification.contentView.apply(rule.app, FrameLayout(rule.app))
        // Clearing the record leaves only the shortcut launches to be read in the loop.
        shadowOf(rule.app).clearNextStartedActivities()
        for ((id, screen, event) in listOf(
            Triple(R.id.tvNotifyClean, PhoneCleanActivity::class.java, "notification_bar_clean_click"),
            Triple(R.id.tvNotifyBoost, PhoneBoostActivity::class.java, "notification_bar_speed_click"),
            Triple(R.id.tvNotifyCooling, BatteryCoolingScanActivity::class.java, "notification_bar_battery_cooling_click"),
            Triple(R.id.tvNotifySaving, BatteryScanActivity::class.java, "notification_bar_saving_click"))) {
            shortcuts.findViewById<View>(id).performClick()
            val intent = shadowOf(rule.app).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(screen as Class<Activity>, intent).setup()
            assertTrue(event, event in MobclickAgent.events)
        }
    }
}
