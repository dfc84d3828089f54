/*
 * Drives the consumption-check screen under Robolectric, using AppRule for the application, the
 * battery level, the home-button intent and main-looper idling. The first test sets automatic
 * brightness at level 200 and opens the check at 80 %. It pauses the choreographer so frames come
 * only from frames(), then samples the four progress rows as the clock moves. It checks that the
 * rows run one after another, that brightness turns manual at 100 between about 2.5 s and 3.3 s,
 * and that the result screen starts only after one more second. The second test withholds
 * write-settings and checks that the home button asks for it, and that the check opens once the
 * grant is in place.
 */
package com.qb.battery.module.battery

import android.app.Activity
import android.app.AppOpsManager
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.home.ui.MainActivity
import com.qb.battery.module.result.ResultActivity
import com.qb.battery.widget.CheckPowerConsumptionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CheckPowerConsumptionTest {

    @get:Rule
    val rule = AppRule()

    /**
     * Sets the write-settings app-op for this app's own uid and package on the shadow
     * AppOpsManager. MODE_ERRORED makes the home button ask for the grant, and MODE_ALLOWED lets
     * the check open.
     */
    private fun allowWriteSettings(mode: Int) = shadowOf(rule.app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, rule.app.applicationInfo.uid, rule.app.packageName, mode)

    /**
     * Moves time in 16 ms steps, one idle per frame, so the paused choreographer draws each frame.
     * Integer division drops the remainder: frames(1500) idles 93 times for 1488 ms, frames(1000)
     * 62 times for 992 ms, and frames(800) exactly 50 times.
     */
    private fun frames(ms: Int) = repeat(ms / 16) { rule.idle(16) }

    @Test
    fun rowsRunInTurnThenTheResultShowsTheTimeLeft() {
        val resolver = rule.app.contentResolver
        // Automatic mode and level 200 are the starting values that the later asserts compare
        // against.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        // Level 80 is above 50, where the home button leads to this check rather than the scan
        // screen (see HomeFragmentTest.levelThresholds).
        rule.battery(80)
        // Only create() runs here, so the rows can be counted before any animation can start.
        val checking = Robolectric.buildActivity(CheckPowerConsumptionActivity::class.java, rule.openFromHome(R.id.btnPowerSaving)).create()
        val check = checking.get()
        val content = check.findViewById<LinearLayout>(R.id.llContent)
        val rows = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CheckPowerConsumptionView>()
        assertEquals(4, rows.size)
        ShadowChoreographer.setPaused(true) // frames come only as the clock moves
        // Pausing comes before resume so the rows cannot animate until frames() moves the clock.
        checking.start().resume().visible()
        // The second child of each row is taken as its progress bar, so the cast depends on the
        // row's child order.
        val bars = rows.map { it.getChildAt(1) as ProgressBar }
        frames(1500)
        // A lambda, so each call reads the bars afresh: done at max, waiting at 0, running
        // otherwise.
        val states = { bars.map { when (it.progress) { it.max -> "done"; 0 -> "waiting"; else -> "running" } } }
        // After about 1.5 s only the first row has finished and only the second is moving, so the
        // rows take turns instead of running together.
        assertEquals(listOf("done", "running", "waiting", "waiting"), states())
        frames(1000)
        // At about 2.5 s the mode is still automatic, so the brightness change belongs to a later
        // row, not to the start of the check.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        frames(800)
        // By about 3.3 s three rows are done, the mode is manual and the level has dropped from
        // 200 to 100.
        assertEquals(listOf("done", "done", "done", "running"), states())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        // The fourth row is still running, so no result screen may have started yet.
        assertNull(shadowOf(check).nextStartedActivity)
        frames(1000)
        val resultIntent = shadowOf(check).nextStartedActivity
        // 114 is the result code this check hands to ResultActivity, unlike 112 from the
        // power-saving flow.
        assertEquals(114, resultIntent.getIntExtra("result_act", 0))
        val result = Robolectric.buildActivity(ResultActivity::class.java, resultIntent).setup().get()
        val timeLeft = check.findViewById<TextView>(R.id.tvResiduePowerUseTime).text
        // The time-left text is read after the run, so it holds its final value, which the result
        // description must embed.
        assertEquals("优化后预计可用$timeLeft", result.findViewById<TextView>(R.id.tvFunDesc).text)
    }

    @Test
    fun withoutWriteSettingsTheCheckWaitsForTheGrant() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED)
        rule.battery(80)
        val request = rule.openFromHome(R.id.btnPowerSaving)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.action)
        assertEquals("package:" + rule.app.packageName, request.dataString)
        // The grant is set before the result comes back, and the result is RESULT_CANCELED, yet
        // the check still opens. So the home screen decides by checking the permission again, not
        // by the result code.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED)
        // The result is delivered to the home activity, which getInstance must return here; !!
        // fails the test if it is null.
        val main = MainActivity.getInstance()!!
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(CheckPowerConsumptionActivity::class.java.name, shadowOf(rule.app).nextStartedActivity.component!!.className)
    }
}
