/*
 * Checks the battery examination flow: the scan screen, the examination screen's health, capacity,
 * voltage, charging and temperature rows, and the way on to the battery-life tips. State comes
 * from `rule.battery`, and each screen is built from the intent the screen before it started.
 */
package com.qb.battery.module.battery

import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qb.battery.AppRule
import com.qb.battery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryExaminationTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun examinationShowsTheBatteryAndLeadsToItsTips() {
        rule.battery(60, charging = true)
        // Created without starting, so the scan text can be read before the scan moves on.
        val scanning = Robolectric.buildActivity(BatteryScanActivity::class.java, rule.openFromHome(R.id.tvExamination)).create()
        assertEquals("正在检测电池状态…", scanning.get().findViewById<TextView>(R.id.tvBatteryScanDesc).text)
        scanning.start().resume().visible()
        // Lets the scan run to its end, when it starts the examination screen.
        rule.idle()
        val exam = Robolectric.buildActivity(BatteryExaminationActivity::class.java, shadowOf(scanning.get()).nextStartedActivity).setup().get()

        assertEquals("电池检测", exam.findViewById<TextView>(R.id.toolbarTitleTv).text)
        assertEquals("良好", exam.findViewById<TextView>(R.id.tvHealthStatus).text)
        val rows = exam.findViewById<RecyclerView>(R.id.rvBatteryMsg).rows(R.id.tvBatteryExaminationName, R.id.tvBatteryExaminationValue)
        // Robolectric's power profile: 1000 mAh; 4213 mV rounds up to 4.3 V
        assertEquals(listOf("电池容量 1000mAh", "电池电压 4.3V", "充电状态 充电中"), rows.take(3))
        // The temperature is one of four values, the same range the cooling test accepts, so the
        // check uses a pattern rather than a fixed text.
        assertTrue(rows[3], rows[3].matches(Regex("电池温度 3[1-4]\\.5℃")))
        val fragment = exam.findViewById<View>(R.id.flBatteryExaminationContainer)
        // Both result parts inside the fragment container stay hidden on this screen.
        assertEquals(View.GONE, fragment.findViewById<View>(R.id.slResultBatteryExamination).visibility)
        assertEquals(View.GONE, fragment.findViewById<View>(R.id.slResultAd).visibility)

        exam.findViewById<View>(R.id.tvProlongLife).performClick()
        val tips = Robolectric.buildActivity(BatteryProLongLifeActivity::class.java, shadowOf(exam).nextStartedActivity).setup().get()
        assertEquals("延长电池寿命", tips.findViewById<TextView>(R.id.toolbarTitleTv).text)
    }

    @Test
    fun eachBatteryHealthHasItsText() {
        val texts = mapOf(BatteryManager.BATTERY_HEALTH_GOOD to "良好", BatteryManager.BATTERY_HEALTH_OVERHEAT to "过热",
            BatteryManager.BATTERY_HEALTH_DEAD to "损坏", BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE to "电压过高",
            BatteryManager.BATTERY_HEALTH_COLD to "温度过低", BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE to "未知")
        for ((health, text) in texts) {
            rule.battery(60, health = health)
            // Built with no intent, each time after the battery state has been set for that
            // health.
            val exam = Robolectric.buildActivity(BatteryExaminationActivity::class.java).setup().get()
            assertEquals(text, exam.findViewById<TextView>(R.id.tvHealthStatus).text)
        }
    }
}
