/*
 * Exercises the phone-boost screen: the scan percent, the running-app list with its tick flags,
 * the boost itself, and the stats and result texts it stores. The h2000dp qualifier makes the
 * screen tall enough that the RecyclerView lays out every row, so rows can be read by child index.
 * The main test unticks the first app and boosts, then checks that the freed size is the sum over
 * the rest. Other tests cover the two-minute shortcut to the result, back handling, and a rescan
 * with seven packages removed.
 */
package com.qb.battery.module.boost.ui

import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import app.activity.CleanManager
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.battery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PhoneBoostActivityTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun boostListsTheRunningAppsAndBoostsTheTickedOnes() {
        // Runs before the screen opens, so CleanManager already holds the running apps the list is
        // compared to.
        rule.scanApps()
        // Only create() and start() run here, so the percent listener is attached before resume
        // begins the scan.
        val controller = Robolectric.buildActivity(PhoneBoostActivity::class.java, rule.openFromHome(R.id.tvPhoneBoost)).create().start()
        val boost = controller.get()
        val scan = mutableListOf<String>()
        boost.findViewById<TextView>(R.id.tvPercent).doAfterTextChanged { scan += it.toString() }
        controller.resume().visible()
        rule.idle()
        // Only the first and last values are checked; the steps between may vary.
        assertEquals("0%", scan.first())
        assertEquals("100%", scan.last())

        val apps = CleanManager.getRunningAppData().mAppList
        assertEquals("发现${apps.size}个后台运行应用", boost.findViewById<TextView>(R.id.tvRunningCount).text)
        val rows = boost.findViewById<RecyclerView>(R.id.rvRunningApp)
        val flags = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<View>(R.id.ivFlag) }
        // Every running app starts ticked, so the activated flags equal the app count.
        assertEquals(apps.size, flags.count { it.isActivated })
        // Unticking the first row leaves apps[0] out of the boost and out of every figure below.
        flags[0].performClick()
        rule.idle()
        assertFalse(rows.getChildAt(0).findViewById<View>(R.id.ivFlag).isActivated)

        // Read before boosting; 602 must be among the ids posted by the boost.
        val ids = rule.taskIds()
        boost.findViewById<View>(R.id.tvBoost).performClick()
        rule.idle()
        // Sum over all apps except the first: for apps of 100, 200 and 300 bytes with the first
        // unticked, 500.
        val boosted = apps.drop(1).sumOf { it.memorySize }
        assertEquals(AppInfoHelper.formatFileSize(boosted), boost.findViewById<TextView>(R.id.tvPercent).text)
        assertEquals("加速完成", boost.findViewById<TextView>(R.id.tvPercentDesc).text)
        assertTrue(System.currentTimeMillis() - BatteryPreferences.phoneBoostTime < 60_000)
        // One fewer than listed, matching the unticked row.
        assertEquals(apps.size - 1, BatteryPreferences.phoneBoostCleanAppSize)
        assertEquals(62, BatteryPreferences.savePhoneBoostPercent)
        assertTrue(BatteryPreferences.phoneBoostIsClean)
        assertTrue(602 in ids)
        val result = shadowOf(boost).nextStartedActivity
        assertEquals(121, result.getIntExtra("result_act", 0))
        val percent = BatteryPreferences.phoneBoostUpPercent
        // The gain must be positive and is the same number shown in the result's second line.
        assertTrue(percent > 0)
        assertEquals(listOf("手机加速", "运行速度已提升$percent%", "已关闭${apps.size - 1}个后台应用"), rule.resultTexts(result))
        assertTrue(boost.isFinishing)
    }

    @Test
    fun withinTwoMinutesTheScanGoesStraightToAlreadyBoosted() {
        // 60 s ago is inside the two-minute window, so no scan runs.
        BatteryPreferences.phoneBoostTime = System.currentTimeMillis() - 60_000
        // No intent is given, so the screen opens as if launched directly.
        val boost = Robolectric.buildActivity(PhoneBoostActivity::class.java).setup().get()
        rule.idle()
        val result = shadowOf(boost).nextStartedActivity
        assertEquals(121, result.getIntExtra("result_act", 0))
        assertEquals(listOf("手机加速", "手机已加速", "手机已处于最佳状态"), rule.resultTexts(result))
        assertTrue(boost.isFinishing)
    }

    @Test
    fun backClosesOnlyOnTheRunningAppsStep() {
        val boost = Robolectric.buildActivity(PhoneBoostActivity::class.java).create().start().get()
        // Back while the scan is still running is ignored.
        boost.onBackPressed()
        assertFalse(boost.isFinishing)
        rule.idle()
        // After the scan finishes, the back view on the running-apps step closes the screen.
        boost.findViewById<View>(R.id.llBack).performClick()
        assertTrue(boost.isFinishing)
    }

    @Test
    fun withOneOtherAppTheScanEndsWithNoRunningApp() {
        // Removes com.example.app2 through app8, seven packages, from the shadow package manager,
        // then rescans with a null callback; the running list must come out empty.
        for (i in 2..8) shadowOf(rule.app.packageManager).deletePackage("com.example.app$i")
        AppInfoHelper.scanInstalledApps(rule.app, null)
        assertEquals(emptyList<Any>(), CleanManager.getRunningAppData().mAppList)
    }
}
