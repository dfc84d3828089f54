/*
 * Checks the per-activity usage times that AppInfoHelper derives from the battery state. Each case
 * sends a sticky ACTION_BATTERY_CHANGED broadcast with a chosen level and scale, then reads the
 * formatted time of every item.
 */
package app.battery.util

import android.content.Intent
import android.os.BatteryManager
import com.qb.battery.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageTimeTest {

    @get:Rule
    val rule = AppRule()

    private fun timesAt(level: Int, scale: Int): List<String> {
        rule.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale))
        return AppInfoHelper.getPowerDetailItems().map { it.totalTimeInForegroundStr }
    }

    @Test
    fun overADayTheTimeIsInDaysAndHours() {
        // Robolectric's power profile gives a 1000 mAh battery; standby, call, music, video, game draw 200..660 mA
        assertEquals(listOf("2天2小时", "1天14小时", "1天16小时", "1天6小时", "15小时9分钟"), timesAt(100, 10))
        // At level 48 the first item gives 24 hours, which is 48/100 of the 50 hours (2天2小时) it
        // gives at level 100. It is shown in hours and minutes, not as one day.
        assertEquals("24小时0分钟", timesAt(48, 10)[0])
    }
}
