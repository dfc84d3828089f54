/*
 * Drives the battery-cooling flow through Robolectric activity controllers, from the home entry
 * through the scan screen and the cooling animation to the result screen, checking texts, counters
 * and saved preferences on the way. The first two tests set
 * `BatteryPreferences.batteryCoolingTime` before opening the flow: zero leads through the scan,
 * while a time one minute back makes the home entry go straight to the animation. Each screen is
 * built from the intent the screen before it started. The last test watches
 * `BatteryCoolingAdapter` alone through a data observer.
 */
package com.qb.battery.module.battery

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.battery.util.AppInfoHelper
import app.remote.model.AppInfo
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.battery.adapter.BatteryCoolingAdapter
import com.qb.battery.module.result.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryCoolingTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun coolingListsTheAppsThenCountsThemDown() {
        // Zero as the last cooling time makes this run count as a fresh cooling, so the home entry
        // leads to the scan screen.
        BatteryPreferences.batteryCoolingTime = 0L
        rule.battery(40)
        AppInfoHelper.scanInstalledApps(rule.app, null)
        // Only created here, so that the texts recorders can be attached before the screen starts
        // and moves.
        val scanning = Robolectric.buildActivity(BatteryCoolingScanActivity::class.java, rule.openFromHome(R.id.tvBatteryCooling)).create()
        val scan = scanning.get()
        assertTrue(scan.findViewById<TextView>(R.id.tvTemperature).text in listOf("31.5", "32.5", "33.5", "34.5"))
        // Collected in order, so the assertion below sees every value the question text took while
        // the scan ran.
        val counter = scan.textsOf(R.id.tvFeverQuestion)
        scanning.start().resume().visible()
        // The scan screen finishes itself once its count is done; waiting on that bounds the run
        // without a fixed time.
        rule.waitFor { scan.isFinishing }
        // Eight apps make the counter go 0 through 7, which matches the eight rows in the list
        // below.
        assertEquals((0..7).map { "$it" }, counter)
        assertEquals(8, scan.findViewById<RecyclerView>(R.id.rvFeverApp).adapter!!.itemCount)

        // Read after the countdown below, where exactly one task id, 601, is expected.
        val posted = rule.taskIds()
        val animIntent = shadowOf(scan).nextStartedActivity
        val cooling = Robolectric.buildActivity(BatteryCoolingAnimActivity::class.java, animIntent).create()
        val anim = cooling.get()
        assertEquals("正在关闭发热应用", anim.findViewById<TextView>(R.id.tvBatteryCoolingAnimDesc).text)
        val count = anim.textsOf(R.id.tvTemperature)
        cooling.start().resume().visible()
        // About 3.1 s covers the countdown from 8 down to 0, one value per app.
        rule.idle(3100)
        assertEquals((8 downTo 0).map { "$it" }, count)
        assertEquals(listOf(601), posted)
        // The cooling time is saved as the current time, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - BatteryPreferences.batteryCoolingTime < 60_000)
        val resultIntent = shadowOf(anim).nextStartedActivity
        assertEquals(113, resultIntent.getIntExtra("result_act", 0))
        val result = Robolectric.buildActivity(ResultActivity::class.java, resultIntent).setup().get()
        assertEquals("电池降温完成", result.findViewById<TextView>(R.id.tvFunTitle).text)
    }

    @Test
    fun coolingWithinTwoMinutesSaysItIsCooledAlready() {
        // A cooling one minute back is treated as recent, so home opens the animation directly
        // with the already-cooled text.
        BatteryPreferences.batteryCoolingTime = System.currentTimeMillis() - 60_000
        rule.battery(40)
        val animIntent = rule.openFromHome(R.id.tvBatteryCooling)
        val anim = Robolectric.buildActivity(BatteryCoolingAnimActivity::class.java, animIntent).setup().get()
        assertEquals("电池温度已处于最佳状态", anim.findViewById<TextView>(R.id.tvBatteryCoolingAnimDesc).text)
        rule.idle(2000)
        val result = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(anim).nextStartedActivity).setup().get()
        assertEquals("电池温度已正常", result.findViewById<TextView>(R.id.tvFunTitle).text)
    }

    @Test
    fun anAddedAppIsReportedAtItsOwnPosition() {
        val adapter = BatteryCoolingAdapter(mutableListOf())
        val seen = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { seen += "insert $start $count" }
            override fun onItemRangeChanged(start: Int, count: Int) { seen += "change $start $count" }
        })
        repeat(2) { adapter.addAppInfo(AppInfo()) }
        // Each add reports an insert and then a change, both at the new item's own index (0, then
        // 1), not at 0 each time.
        assertEquals(listOf("insert 0 1", "change 0 1", "insert 1 1", "change 1 1"), seen)
    }
}
