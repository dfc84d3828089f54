/*
 * Checks the charge tab of MainActivity against battery broadcasts sent through rule.battery. It
 * covers the level shown, the time hint and estimate, which of three charge stages is marked
 * current, and the single switch to this tab on each plug-in. The circles and stages lists run in
 * parallel, so index 0, 1 and 2 name the same stage in both, and stage() reads them together. The
 * @Before step marks the charge page as not shown before every test.
 */
package com.qb.battery.module.home.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.battery.util.BatteryInfo
import app.battery.util.TimeFormatter
import app.config.IntentKeys.ConfigStore
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.result.ResultFragment
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RechargeFragmentTest {

    @get:Rule
    val rule = AppRule()

    /**
     * Holds the circle images by stage index. It must keep the same order as stages.
     */
    private val circles = listOf(R.id.ivDCChargeCircle, R.id.ivCycleChargeCircle, R.id.ivTrickleChargeCircle)
    private val stages = listOf(R.id.ivDCCharge, R.id.ivCycleCharge, R.id.ivTrickleCharge)

    @Before
    fun unplugged() = ConfigStore.setChargePageShown(false)

    // Robolectric hands the sticky state over inside registerReceiver, before the charge tab has
    // subscribed (a device delivers it a moment later), so the tests send the next broadcast
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { rule.idle() }

    /** The stages shown as current: the moving circle image and the selected label. */
    private fun MainActivity.stage() = circles.indices.filter {
        findViewById<ImageView>(circles[it]).shown() == R.drawable.ic_recharge_move_circle && findViewById<ImageView>(stages[it]).isSelected
    }

    @Test
    fun chargeTabShowsTheChargeAndItsStage() {
        val main = main()
        // Every circle starts at 45°, so a circle found at 0° afterwards is one whose turning
        // animation ran.
        circles.forEach { main.findViewById<ImageView>(it).rotation = 45f }
        rule.battery(57, charging = true)
        assertEquals(1, main.findViewById<ViewPager>(R.id.vpMain).currentItem)
        assertTrue(main.findViewById<TextView>(R.id.tvRechargeTab).isSelected)
        assertEquals("57%", main.text(R.id.tvRechargePower))
        assertEquals("预计充满时间", main.text(R.id.tvRechargeUseTimeHint))
        val full = TimeFormatter.format(BatteryInfo.getChargeHours().toString(), BatteryInfo.getChargeMinutes().toString())
        // The 57 % level leaves 43 % to charge, and 43 × 0.4 = 17.2 minutes, which is kept as 0
        // hours and 17 minutes.
        assertEquals(listOf(0, 17), listOf(BatteryInfo.getChargeHours(), BatteryInfo.getChargeMinutes())) // 1000 mAh, 43 % × 0.4 min
        assertEquals(full.toString(), main.text(R.id.tvRechargeUseTime))
        assertEquals(listOf(0), main.stage())
        // only the stage's circle turned (Robolectric plays the endless turn twice, ending at 0°)
        assertEquals(listOf(0f, 45f, 45f), circles.map { main.findViewById<ImageView>(it).rotation })

        // Unplugging at the same level switches the hint to the time left and clears every stage
        // back to the still circle.
        rule.battery(57, charging = false)
        assertEquals("预计可用时间", main.text(R.id.tvRechargeUseTimeHint))
        val left = TimeFormatter.format(BatteryInfo.getHoursLeft().toString(), BatteryInfo.getMinutesLeft().toString())
        assertEquals(left.toString(), main.text(R.id.tvRechargeUseTime))
        assertEquals(emptyList<Int>(), main.stage())
        assertTrue(circles.all { main.findViewById<ImageView>(it).shown() == R.drawable.ic_recharge_circle })
    }

    @Test
    fun aRecreatedMainKeepsOneResultPageOnTheChargeTab() {
        // recreate() destroys and rebuilds the activity, so if the tab added its result page again
        // next to the restored one, the count below would be 2.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        rule.idle()
        val recharge = controller.get().supportFragmentManager.fragments.filterIsInstance<RechargeFragment>().single()
        assertEquals(1, recharge.childFragmentManager.fragments.count { it is ResultFragment })
    }

    @Test
    fun chargeStageBounds() {
        val main = main()
        // Each pair is a level and the single stage index expected: 79 is still stage 0, 80 to 99
        // are stage 1, and only 100 reaches stage 2.
        for ((level, stage) in listOf(79 to 0, 80 to 1, 99 to 1, 100 to 2)) {
            rule.battery(level, charging = true)
            assertEquals("$level", listOf(stage), main.stage())
        }
        // Puts the battery back to unplugged after the loop.
        rule.battery(100, charging = false)
    }

    @Test
    fun switchesToTheChargeTabOncePerPlugIn() {
        val main = main()
        rule.battery(40, charging = false)
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        assertEquals(0, pager.currentItem)
        rule.battery(41, charging = true)
        assertEquals(1, pager.currentItem)
        // Leaving the tab by hand while still plugged in must not be undone by the next charging
        // broadcast.
        main.findViewById<TextView>(R.id.tvHomeTab).performClick()
        rule.battery(42, charging = true)
        assertEquals(0, pager.currentItem) // still the same plug-in
        rule.battery(42, charging = false)
        // A new plug-in after an unplug switches the tab again. Each of the two switches records
        // one home_charge_page event.
        rule.battery(43, charging = true)
        assertEquals(1, pager.currentItem)
        assertEquals(2, MobclickAgent.events.count { it == "home_charge_page" })
        rule.battery(43, charging = false)
    }
}
