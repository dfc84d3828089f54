/*
 * Drives MainActivity under Robolectric through its tab bar, its permission request, its exit on a
 * double back press and its update check at start-up. Each test builds a fresh activity with
 * setup(). The AppRule supplies the server, whose latestVersion decides whether the update dialog
 * appears, and idle and waitFor, which give background answers time to arrive.
 */
package com.qb.battery.module.home.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.qb.battery.AppRule
import com.qb.battery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun tabsBackAndPermissions() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        val tabs = listOf(R.id.tvHomeTab, R.id.tvRechargeTab, R.id.clSettingTab).map { main.findViewById<android.view.View>(it) }
        // Clicking from the last tab down to the first means every click moves the pager away from
        // its current page, including the final click back to page 0.
        for (i in 2 downTo 0) {
            tabs[i].performClick()
            assertEquals(i, pager.currentItem)
            // Exactly one tab is selected at a time: for i = 1 the expected list is false, true,
            // false.
            assertEquals(listOf(0, 1, 2).map { it == i }, tabs.map { it.isSelected })
        }
        assertEquals(5, shadowOf(main).lastRequestedPermission.requestedPermissions.size)

        // The first back press only shows a warning toast. The second press in the same test
        // finishes the activity.
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun updateCheckShowsTheNewerVersionAndNothingWhenLatest() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("1. 清理扫描更快\n2. 修复已知问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shadowOf(dialog).title.contains("1.1.0"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        rule.idle()

        // Clearing the shadow's latest dialog keeps the dialog from the first launch from
        // satisfying the assertNull below.
        ShadowDialog.reset()
        rule.server.latestVersion = "1.0.0"
        ShadowLog.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // the answer's body passes through the app's HTTP log before it reaches the screen
        rule.waitFor { ShadowLog.getLogsForTag("battery").any { "\"isEnabled\":false" in it.msg } }
        // The log line shows the answer has arrived. Idling then lets the activity act on it
        // before the test checks that no dialog was made.
        rule.idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
