/*
 * Covers the power-saving flow at or below 50 %: a scan that counts from 0 % to 100 %, a clean
 * screen that puts apps to sleep at about 500 ms each, then a result showing the gained standby
 * time. The first test presses back on both busy screens and records every label text through
 * textsOf. It also checks the stored clean time, the posted task id and the result title. The
 * second test opens the scan 121 s and then 110 s after the last cleaning, so the two-minute
 * cutoff sends the first run to cleaning and the second straight to the result.
 */
package com.qb.battery.module.battery

import android.view.KeyEvent
import android.widget.TextView
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.result.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerSavingTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun savingSleepsUserAppsThenShowsTheGainedTime() {
        // A clean time of 0 lies far outside the two-minute window, so the scan runs in full.
        BatteryPreferences.cleanTimeBattery = 0L
        // Level 40 is not above 50, so the home button opens the scan screen.
        rule.battery(40)
        val scanIntent = rule.openFromHome(R.id.btnPowerSaving)
        val controller = Robolectric.buildActivity(BatteryScanActivity::class.java, scanIntent).create()
        val scan = controller.get()
        assertEquals("正在扫描耗电应用…", scan.findViewById<TextView>(R.id.tvBatteryScanDesc).text)
        // Recording starts before resume so the first 0% is caught; textsOf skips a text equal to
        // the last one.
        val progress = scan.textsOf(R.id.tvBatteryScanProgress)
        scan.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back during the scan is swallowed, so the activity is not finishing.
        assertFalse(scan.isFinishing)
        controller.start().resume().visible()
        rule.idle()
        // One idle with no time runs the whole scan, giving all 101 values from 0% to 100% once
        // each, in order.
        assertEquals((0..100).map { "$it%" }, progress)
        assertTrue(scan.isFinishing)
        val cleanIntent = shadowOf(scan).nextStartedActivity
        assertEquals(BatteryCleanActivity::class.java.name, cleanIntent.component!!.className)

        // Taken before the clean screen starts; afterwards it must hold exactly 600, the one id
        // posted while cleaning.
        val posted = rule.taskIds()
        // The app count the scan stored sets both the label's denominator and how long to idle.
        val total = BatteryPreferences.savePowerAppNum
        val cleaning = Robolectric.buildActivity(BatteryCleanActivity::class.java, cleanIntent).create()
        val clean = cleaning.get()
        val sleeping = clean.findViewById<TextView>(R.id.tvSleepApp)
        assertEquals("正在休眠耗电应用 0/$total", sleeping.text)
        val shown = clean.textsOf(R.id.tvSleepApp)
        // Both a down and an up back event are sent, and neither may close the screen while apps
        // are being put to sleep.
        clean.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        clean.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(clean.isFinishing)
        cleaning.start().resume().visible()
        // 500 ms per app, so with 6 apps the test idles 3000 ms, enough for every step to show.
        rule.idle(500 * total.toLong())
        // 0/total was shown before recording began, so the recorded steps start at 1/total.
        assertEquals((1..total).map { "正在休眠耗电应用 $it/$total" }, shown)
        assertEquals(listOf(600), posted)
        // Cleaning stamps the current time, which opens the two-minute window that the second test
        // relies on.
        assertTrue(System.currentTimeMillis() - BatteryPreferences.cleanTimeBattery < 60_000)
        val gained = BatteryPreferences.saveBatteryMoreTime
        // The message argument puts the actual stored text in the failure report.
        assertTrue(gained, gained.endsWith("分钟"))
        val resultIntent = shadowOf(clean).nextStartedActivity
        assertEquals(112, resultIntent.getIntExtra("result_act", 0))
        val result = Robolectric.buildActivity(ResultActivity::class.java, resultIntent).setup().get()
        // The result title embeds the same gained-time text that was stored.
        assertEquals("可延长待机约$gained", result.findViewById<TextView>(R.id.tvFunTitle).text.toString())
    }

    @Test
    fun withinTwoMinutesTheScanGoesStraightToTheResult() {
        // Each pass sets the clean time, opens a scan with flag 2 and collects the screen it
        // starts: 121 s is past two minutes, 110 s is inside.
        val opened = listOf(121_000L, 110_000L).map { ago ->
            BatteryPreferences.cleanTimeBattery = System.currentTimeMillis() - ago
            // Flag 2 is the from_notification value that the home power-saving button passes (see
            // HomeFragmentTest).
            Robolectric.buildActivity(BatteryScanActivity::class.java, BatteryScanActivity.createIntent(rule.app, 2)).setup()
            rule.idle()
            shadowOf(rule.app).nextStartedActivity
        }
        assertEquals(listOf(BatteryCleanActivity::class.java.name, ResultActivity::class.java.name), opened.map { it.component!!.className })
        val result = Robolectric.buildActivity(ResultActivity::class.java, opened[1]).setup().get()
        // Inside the window the result shows the already-slept title instead of a gained time.
        assertEquals("耗电应用已休眠", result.findViewById<TextView>(R.id.tvFunTitle).text)
    }
}
