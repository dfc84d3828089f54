/*
 * Tests the phone-clean screen: the junk scan, the expandable list of cache and running-app rows
 * with tick flags, the clean with its counted-up size, and the stored totals. open() builds a
 * fully set-up activity, rows() and row() read the list as texts, and leave() presses back and
 * then a dialog button. The tests cover the full flow with one app unticked, cleaning with nothing
 * selected, the three ways out of the leave dialog, adding to an earlier total, and the two-minute
 * shortcut. h2000dp keeps every list row laid out, so rows can be read as children.
 */
package com.qb.battery.module.clean

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import app.activity.CleanManager
import app.battery.util.AppInfoHelper.formatFileSize
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.home.ui.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PhoneCleanActivityTest {

    @get:Rule
    val rule = AppRule()

    /**
     * setup() creates, starts, resumes and shows the activity; the default intent carries no
     * extras.
     */
    private fun open(intent: Intent = Intent(rule.app, PhoneCleanActivity::class.java)): PhoneCleanActivity =
        Robolectric.buildActivity(PhoneCleanActivity::class.java, intent).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The junk list's rows below its header: group name or app name, then the size shown. */
    private fun rows(clean: Activity): List<View> {
        val list = clean.findViewById<ExpandableListView>(R.id.lvRubbish)
        // Only laid-out rows are children; the tall screen config is what puts every row on
        // screen.
        return (1 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Keeps whichever of the group name/size or item name/size views the row has, so both group
     * rows and app rows give two texts.
     */
    private fun row(view: View) = listOf(R.id.tvGroupName, R.id.tvGroupSize, R.id.tvText, R.id.tvMemSize)
        .mapNotNull { view.findViewById<TextView>(it)?.text?.toString() }

    @Test
    fun cleanListsTheJunkAndCleansTheSelection() {
        rule.scanApps()
        val intent = rule.openFromHome(R.id.tvPhoneClean)
        // Waits until the home screen has stored a positive waiting size before the clean screen
        // opens.
        rule.waitFor { BatteryPreferences.waitPhoneCleanSize > 0 }
        val controller = Robolectric.buildActivity(PhoneCleanActivity::class.java, intent).create().start()
        val clean = controller.get()
        val scan = mutableListOf<String>()
        clean.findViewById<TextView>(R.id.tvPhoneCleanScanProgress).doAfterTextChanged { scan += it.toString() }
        controller.resume().visible()
        rule.idle()
        assertEquals("100%", scan.last())

        val cache = CleanManager.getCacheData().mCacheList
        val running = CleanManager.getRunningAppData().mAppList
        // Expected order: a cache group carrying the sum of all cache sizes, then each cached app,
        // then a memory group with the running-memory sum, then each running app.
        val expected = listOf(listOf("应用垃圾", formatFileSize(cache.sumOf { it.cacheSize }))) +
            cache.map { listOf(it.appName!!, formatFileSize(it.cacheSize)) } +
            listOf(listOf("内存加速", formatFileSize(running.sumOf { it.memorySize }))) +
            running.map { listOf(it.appName!!, formatFileSize(it.memorySize)) }
        assertEquals(expected, rows(clean).map { row(it) })
        // App rows carry ivFlag and group rows ivGroupFlag; every row must start ticked.
        assertTrue(rows(clean).all { it.findViewById<View>(R.id.ivFlag)?.isActivated ?: it.findViewById<View>(R.id.ivGroupFlag).isActivated })
        // The headline adds cache and memory, for example 40 MB plus 60 MB shows 100 MB, split
        // between a size view and a unit view.
        val total = cache.sumOf { it.cacheSize } + running.sumOf { it.memorySize }
        assertEquals(formatFileSize(total), text(clean, R.id.tvTotalSize) + text(clean, R.id.tvTotalUnit))
        assertEquals("一键清理 ${formatFileSize(total)}", text(clean, R.id.tvCleanResult))

        // Unticking the last running app lowers the selection by its memory, while the headline
        // total stays the same.
        rows(clean).last().findViewById<View>(R.id.ivFlag).performClick()
        rule.idle()
        val selected = total - running.last().memorySize
        assertEquals("已选择 ${formatFileSize(selected)}", text(clean, R.id.tvSelectSize))
        assertEquals("一键清理 ${formatFileSize(selected)}", text(clean, R.id.tvCleanResult))
        assertEquals(formatFileSize(total), text(clean, R.id.tvTotalSize) + text(clean, R.id.tvTotalUnit))

        val ids = rule.taskIds()
        clean.findViewById<View>(R.id.tvCleanResult).performClick()
        // The click commits a fragment; running it now makes tvPercent exist before the listener
        // is attached.
        clean.supportFragmentManager.executePendingTransactions()
        val counted = mutableListOf<String>()
        clean.findViewById<TextView>(R.id.tvPercent).doAfterTextChanged { counted += it.toString() }
        rule.idle()
        // The counter rises from zero bytes to the selected size.
        assertEquals("0.00B", counted.first())
        assertEquals(formatFileSize(selected), counted.last())
        assertEquals("清理完成", text(clean, R.id.tvPercentDesc))
        assertTrue(System.currentTimeMillis() - BatteryPreferences.phoneCleanTime < 60_000)
        // Both the current and the lifetime cleaned sizes equal the selection, because no earlier
        // total was stored.
        assertEquals(selected, BatteryPreferences.currentPhoneCleanSize)
        assertEquals(selected, BatteryPreferences.totalCleanRubbish)
        // With nothing cleaned before, the share is 1.0, which the result prints as 1.00%.
        assertEquals(1.0f, BatteryPreferences.totalCleanRubbishPercent, 0.001f)
        // After cleaning, the waiting size equals CleanManager's total.
        assertEquals(CleanManager.totalSize, BatteryPreferences.waitPhoneCleanSize)
        assertTrue(604 in ids)
        val result = shadowOf(clean).nextStartedActivity
        assertEquals(122, result.getIntExtra("result_act", 0))
        assertEquals(listOf("手机清理", "${formatFileSize(selected)}垃圾已清理", "手机空间释放1.00%"), rule.resultTexts(result))
        assertTrue(clean.isFinishing)
    }

    @Test
    fun cleaningWithNothingSelectedGivesTheMessage() {
        rule.scanApps()
        val clean = open()
        rule.idle()
        // Clicking each group flag unticks the whole group, leaving 0.00B selected.
        rows(clean).filter { it.findViewById<View>(R.id.ivGroupFlag) != null }.forEach { it.findViewById<View>(R.id.ivGroupFlag).performClick() }
        rule.idle()
        assertEquals("已选择 0.00B", text(clean, R.id.tvSelectSize))
        clean.findViewById<View>(R.id.tvCleanResult).performClick()
        rule.idle()
        // With nothing selected, only a toast appears: no screen starts and the activity stays
        // open.
        assertEquals("请先选择要清理的项目", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(clean).nextStartedActivity)
        assertFalse(clean.isFinishing)
    }

    /**
     * Idles after the click so the start or finish the button causes has happened; the dialog is
     * returned so its message can be read.
     */
    private fun leave(clean: PhoneCleanActivity, button: Int): AlertDialog {
        clean.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        rule.idle()
        return dialog
    }

    @Test
    fun backAsksToLeaveAndConfirmCleansWhileCancelLeaves() {
        // No scan runs here, so this 300,000,000-byte size is what the dialog reports (300.00MB)
        // and what a confirmed clean records.
        BatteryPreferences.waitPhoneCleanSize = 300_000_000
        val left = open().also { rule.idle() }
        // The negative button closes without cleaning: the activity finishes and starts nothing.
        val dialog = leave(left, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("还有300.00MB垃圾未清理，确定离开吗？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(left.isFinishing)
        assertEquals(null, shadowOf(left).nextStartedActivity)

        // Opened through createIntent with true, the negative button goes back to MainActivity
        // instead.
        val fromNotification = open(PhoneCleanActivity.createIntent(rule.app, true)).also { rule.idle() }
        leave(fromNotification, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(fromNotification).nextStartedActivity.component!!.className)

        val stayed = open().also { rule.idle() }
        // The positive button cleans the whole waiting size and opens the result with code 122.
        leave(stayed, DialogInterface.BUTTON_POSITIVE)
        assertEquals(300_000_000L, BatteryPreferences.currentPhoneCleanSize)
        assertEquals(122, shadowOf(stayed).nextStartedActivity.getIntExtra("result_act", 0))
    }

    @Test
    fun aSecondCleaningAddsToTheTotalCleaned() {
        // Cleaning adds to the stored total: 1,000 + 300,000,000 = 300,001,000.
        BatteryPreferences.totalCleanRubbish = 1_000 // from an earlier cleaning
        BatteryPreferences.waitPhoneCleanSize = 300_000_000
        leave(open().also { rule.idle() }, DialogInterface.BUTTON_POSITIVE)
        assertEquals(300_001_000L, BatteryPreferences.totalCleanRubbish)
    }

    @Test
    fun withinTwoMinutesTheScanGoesStraightToAlreadyCleaned() {
        // 60 s ago is inside the two-minute window, so the screen skips the scan and shows the
        // already-cleaned result.
        BatteryPreferences.phoneCleanTime = System.currentTimeMillis() - 60_000
        val clean = open()
        rule.idle()
        val result = shadowOf(clean).nextStartedActivity
        assertEquals(122, result.getIntExtra("result_act", 0))
        assertEquals(listOf("手机清理", "垃圾已清理", "手机已处于最佳状态"), rule.resultTexts(result))
        assertTrue(clean.isFinishing)
    }
}
