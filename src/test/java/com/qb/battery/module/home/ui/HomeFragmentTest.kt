/*
 * Checks MainActivity's home tab, starting with how battery broadcasts fill the level,
 * temperature, voltage and capacity labels and choose the images. Further tests check which screen
 * each entry opens and how the feature labels revert when their two-minute window runs out. The
 * rest cover the thresholds at 20 % and 50 % and receiver registration when the fragment's view is
 * rebuilt. home() fixes device memory and brings the activity up, and dots() reads the charging
 * dots as drawable ids. open() clicks a view and returns the intent that click started. The
 * top-level text() and shown() helpers are also used outside this class.
 */
package com.qb.battery.module.home.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.StaleChecker
import app.task.TaskIdRecord
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.battery.BatteryCoolingAnimActivity
import com.qb.battery.module.battery.BatteryCoolingScanActivity
import com.qb.battery.module.battery.BatteryPowerDetailActivity
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.battery.CheckPowerConsumptionActivity
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.clean.PhoneCleanActivity
import com.qb.battery.receiver.BatteryReceiver
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Robolectric's drawable shadow records the resource id a drawable came from, so images can be
 * compared by id.
 */
fun ImageView.shown() = shadowOf(drawable).createdFromResId

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @get:Rule
    val rule = AppRule()

    private fun home(): MainActivity {
        // 3000 of 8000 bytes are in use, which is 37.5 %, and the boost label shows it as 37%.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8000; availMem = 5000 }
        shadowOf(rule.app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // Idling after setup() lets posted main-looper work run before any assert.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { rule.idle() }
    }

    private fun dots(main: Activity) = main.findViewById<ConstraintLayout>(R.id.llRechargingCircle).children.map { (it as ImageView).shown() }.toList()

    private fun open(main: Activity, id: Int): Intent {
        // Clears earlier starts so the returned intent belongs to this click alone.
        shadowOf(rule.app).clearNextStartedActivities()
        main.findViewById<View>(id).performClick()
        return shadowOf(rule.app).nextStartedActivity
    }

    @Test
    fun batteryBroadcastFillsTheHomeTab() {
        rule.battery(57, charging = true)
        val main = home()
        assertEquals("57%", main.text(R.id.tvBatteryPower))
        // stored as 31.5; with no cooling in the last two minutes an offset of 0..3 is added
        assertEquals("31.5", BatteryPreferences.batteryTemperature)
        assertTrue(main.text(R.id.tvTemperature).removeSuffix("℃").toDouble() in 31.5..34.5)
        assertEquals("4.3V", main.text(R.id.tvCurrentVoltage))
        assertEquals("570mAh", main.text(R.id.tvCurrentElectricQuantity)) // 57 % of the framework's 1000 mAh
        // At 57 % the bottom and top images are the green ones.
        assertEquals(R.drawable.ic_main_battery_bottom_green, main.findViewById<ImageView>(R.id.ivBatteryBottom).shown())
        assertEquals(R.drawable.ic_main_battery_content_top_green, main.findViewById<ImageView>(R.id.ivBatteryContentTop).shown())
        // The halo shows only while charging.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ivRechargingHalo).visibility)
        // The dots light on a timer, so the test waits until one shows the light image.
        rule.waitFor { R.drawable.ic_main_recharging_light in dots(main) }
        assertEquals("检测耗电", main.text(R.id.btnPowerSaving))
        assertEquals("内存占用37%", main.text(R.id.tvPhoneBoost))
        // The stored power-app count lies between 1 and the number of user apps.
        assertTrue(BatteryPreferences.savePowerAppNum in 1..AppInfoHelper.countUserApps(main))

        // After privacy is agreed, the junk size is summed off the main thread, so the test waits
        // for the label rather than asserting at once.
        rule.app.onPrivacyAgreed()
        rule.waitFor { main.text(R.id.tvPhoneClean).endsWith("待清理") }
        assertTrue(BatteryPreferences.waitPhoneCleanSize > 0)
        assertEquals(AppInfoHelper.formatFileSize(BatteryPreferences.waitPhoneCleanSize) + "待清理", main.text(R.id.tvPhoneClean))

        rule.battery(15, charging = false)
        // 600 ms of idling lets the tab apply the unplugged 15 % broadcast.
        rule.idle(600)
        assertEquals("15%", main.text(R.id.tvBatteryPower))
        assertEquals(R.drawable.ic_main_battery_bottom, main.findViewById<ImageView>(R.id.ivBatteryBottom).shown())
        assertEquals(View.GONE, main.findViewById<View>(R.id.ivRechargingHalo).visibility)
        // Unplugged, every dot is dark.
        assertEquals(List(4) { R.drawable.ic_main_recharging_dark }, dots(main))
        assertEquals("一键省电", main.text(R.id.btnPowerSaving))
    }

    @Test
    fun eachEntryOpensItsScreen() {
        rule.battery(30, charging = false)
        val main = home()
        assertEquals(PhoneBoostActivity::class.java.name, open(main, R.id.tvPhoneBoost).component!!.className)
        assertEquals(PhoneCleanActivity::class.java.name, open(main, R.id.tvPhoneClean).component!!.className)
        // Power saving passes flag 2 and examination flag 3 in from_notification; both open the
        // scan screen.
        for ((id, flag) in listOf(R.id.btnPowerSaving to 2, R.id.tvExamination to 3)) {
            val scan = open(main, id)
            assertEquals(BatteryScanActivity::class.java.name, scan.component!!.className)
            assertEquals(flag, scan.getIntExtra("from_notification", 0))
        }
        assertEquals(BatteryCoolingScanActivity::class.java.name, open(main, R.id.tvBatteryCooling).component!!.className)
        // A cooling time of now lies inside the two-minute window, so cooling goes straight to the
        // animation with result_fg_need_show_value false.
        BatteryPreferences.batteryCoolingTime = System.currentTimeMillis()
        val cooled = open(main, R.id.tvBatteryCooling)
        assertEquals(BatteryCoolingAnimActivity::class.java.name, cooled.component!!.className)
        assertEquals(false, cooled.getBooleanExtra("result_fg_need_show_value", true))

        // above 50 %: the consumption check, through the write-settings screen until it is allowed
        rule.battery(80, charging = false)
        val appOps = shadowOf(rule.app.getSystemService(AppOpsManager::class.java))
        val uid = rule.app.applicationInfo.uid
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, rule.app.packageName, AppOpsManager.MODE_ERRORED)
        val ask = open(main, R.id.btnPowerSaving)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.action)
        assertEquals("package:com.qb.battery", ask.dataString)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, rule.app.packageName, AppOpsManager.MODE_ALLOWED)
        // RESULT_OK here; CheckPowerConsumptionTest shows that RESULT_CANCELED also opens the
        // check once the permission is allowed.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null)
        assertEquals(CheckPowerConsumptionActivity::class.java.name, shadowOf(rule.app).nextStartedActivity.component!!.className)
        // With the permission allowed, the button opens the check with no settings detour.
        assertEquals(CheckPowerConsumptionActivity::class.java.name, open(main, R.id.btnPowerSaving).component!!.className)

        // power details need usage access; without it the usage-access settings open
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, rule.app.packageName, AppOpsManager.MODE_IGNORED)
        // Makes the usage-access settings action resolve to an activity in the shadow package
        // manager.
        shadowOf(rule.app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Usage" } })
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, open(main, R.id.ivBatteryContentWhite).action)
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, rule.app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(BatteryPowerDetailActivity::class.java.name, open(main, R.id.ivBatteryContentWhite).component!!.className)
    }

    @Test
    fun timedRefreshesUpdateTheLabelsWhenTwoMinutesRunOut() {
        rule.battery(57, charging = false)
        val main = home()
        // each feature, just finished, posts its id; its result shows until its two minutes run out
        val done = System.currentTimeMillis() - StaleChecker.TIMEOUT_MS + 2000
        BatteryPreferences.apply {
            phoneBoostTime = done; savePhoneBoostPercent = 37; phoneBoostUpPercent = 12
            phoneCleanTime = done; waitPhoneCleanSize = 2048
            batteryCoolingTime = done
            cleanTimeBattery = done; savePowerAppNum = 99
        }
        // 600, 602 and 604 are the ids that the power-saving, boost and clean flows post in the
        // other tests; posting them makes the tab refresh.
        for (id in listOf(600, 601, 602, 604)) EventBus.getDefault().post(TaskIdRecord(id))
        rule.idle()
        // The asserted 25% is the stored 37 less the 12 gain.
        assertEquals("内存占用25%", main.text(R.id.tvPhoneBoost))
        assertEquals("已清理" + AppInfoHelper.formatFileSize(2048), main.text(R.id.tvPhoneClean))
        // While cooling is recent, the stored 31.5 is shown with no offset.
        assertEquals("31.5℃", main.text(R.id.tvTemperature))
        BatteryPreferences.batteryTemperature = "29.0" // a later reading; the label keeps the cooled value
        assertEquals(99, BatteryPreferences.savePowerAppNum)

        // Both wall time and the looper move 2.1 s, past the 2 s left in each window.
        Thread.sleep(2100)
        rule.idle(2100)
        // Past the window the boost label returns to the 37% from home().
        assertEquals("内存占用37%", main.text(R.id.tvPhoneBoost))
        rule.waitFor { main.text(R.id.tvPhoneClean).endsWith("待清理") } // summed again off the main thread
        // The fresh reading 29.0 now shows with an offset from 0 to 3.
        assertTrue(main.text(R.id.tvTemperature).removeSuffix("℃").toDouble() in 29.0..32.0)
        // The app count is computed again, replacing 99.
        assertNotEquals(99, BatteryPreferences.savePowerAppNum)
    }

    @Test
    fun levelThresholds() {
        rule.battery(21, charging = false)
        val main = home()
        assertEquals(R.drawable.ic_main_battery_bottom_green, main.findViewById<ImageView>(R.id.ivBatteryBottom).shown())
        // 21 keeps the green bottom and 20 switches to the plain one, so 20 already counts as low.
        rule.battery(20, charging = false)
        assertEquals(R.drawable.ic_main_battery_bottom, main.findViewById<ImageView>(R.id.ivBatteryBottom).shown())
        assertEquals(R.drawable.ic_main_battery_content, shadowOf(main.findViewById<View>(R.id.ivBatteryContent).background).createdFromResId)
        // At exactly 50 the button still offers saving and opens the scan; at 51 it switches to
        // the consumption check.
        rule.battery(50, charging = false)
        assertEquals("一键省电", main.text(R.id.btnPowerSaving))
        assertEquals(BatteryScanActivity::class.java.name, open(main, R.id.btnPowerSaving).component!!.className)
        rule.battery(51, charging = false)
        assertEquals("检测耗电", main.text(R.id.btnPowerSaving))
    }

    @Test
    fun aNewViewRegistersOneReceiverAndLightsTheDotsAgain() {
        rule.battery(57, charging = true)
        val main = home()
        val fm = main.supportFragmentManager
        val home = fm.fragments.first { it is HomeFragment }
        // Detaching destroys the fragment's view while the fragment itself stays in the manager.
        fm.beginTransaction().detach(home).commitNow()
        Thread.sleep(600)
        rule.idle(600) // the dot timer must not reach for the view that is gone
        // Attaching builds a new view, which registers the battery receiver again and restarts the
        // dots.
        fm.beginTransaction().attach(home).commitNow()
        rule.idle()
        // Exactly one BatteryReceiver remains after the rebuild, not one per view created.
        assertEquals(1, shadowOf(rule.app).registeredReceivers.count { it.broadcastReceiver is BatteryReceiver })
        rule.waitFor { R.drawable.ic_main_recharging_light in dots(main) }
    }
}
