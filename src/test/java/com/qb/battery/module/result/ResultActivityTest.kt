/*
 * Checks ResultActivity for the codes 112, 113, 114, 121 and 122. It covers the texts each code
 * shows, the suggestion cards for other features, the fragment count after recreation and what
 * leaving the page does. intent() builds the page's intent and adds the flag that picks between
 * two sets of texts, and open() builds the activity from that intent.
 */
package com.qb.battery.module.result

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActivityStack
import app.battery.util.AdSdkHelper
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.home.ui.MainActivity
import com.qb.battery.module.home.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {

    @get:Rule
    val rule = AppRule()

    /**
     * showValue is stored under result_fg_need_show_value, and open() uses the default of true.
     */
    private fun intent(code: Int, showValue: Boolean = true) =
        ResultActivity.createIntent(rule.app, code, false).putExtra("result_fg_need_show_value", showValue)

    private fun open(code: Int): ResultActivity = Robolectric.buildActivity(ResultActivity::class.java, intent(code)).setup().get()

    @Test
    fun eachResultShowsItsTitleAndTheTextsItsFlagChooses() {
        // When the flag is true, the stored extra time is inserted into the second text.
        BatteryPreferences.saveBatteryMoreTime = "3小时"
        assertEquals(listOf("一键省电", "可延长待机约3小时", "已休眠后台耗电应用"), rule.resultTexts(intent(112)))
        assertEquals(listOf("一键省电", "耗电应用已休眠", "已休眠后台耗电应用"), rule.resultTexts(intent(112, false)))
        assertEquals(listOf("电池降温", "电池降温完成", "已关闭发热应用"), rule.resultTexts(intent(113)))
        assertEquals(listOf("电池降温", "电池温度已正常", "手机已处于最佳状态"), rule.resultTexts(intent(113, false)))
        val power = rule.resultTexts(intent(114))
        assertEquals(listOf("耗电检测", "耗电检测完成"), power.take(2))
        // The third text for code 114 holds a computed estimate, so the test fixes only how it
        // starts.
        assertTrue(power[2], power[2].startsWith("优化后预计可用"))
    }

    @Test
    fun suggestionsShowTheOtherExpiredFeaturesAndOpenThem() {
        // Marking the clean as just done leaves boost and cooling as the suggested cards, in that
        // order.
        BatteryPreferences.phoneCleanTime = System.currentTimeMillis()
        val page = open(112)
        rule.idle()
        val list = page.findViewById<RecyclerView>(R.id.rvResult)
        val cards = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("立即加速", "立即降温"), cards.map { it.findViewById<TextView>(R.id.tvRouter).text.toString() })
        // The first card's title shows the memory in use.
        assertEquals("内存占用70%", cards[0].findViewById<TextView>(R.id.tvTitle).text.toString())
        // Tapping a card opens its screen and closes the result page.
        cards[0].performClick()
        assertEquals(PhoneBoostActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun aRecreatedPageKeepsOneResultFragment() {
        val controller = Robolectric.buildActivity(ResultActivity::class.java, intent(113)).setup().recreate()
        rule.idle()
        // After recreate() there must be exactly one ResultFragment, not a restored one plus a new
        // one.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is ResultFragment })
    }

    private fun leave(page: ResultActivity) {
        // Only the key-down event is sent, and it is enough for the page to handle back.
        page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        rule.idle()
    }

    @Test
    fun leavingShowsTheFullVideoAfterBoostAndGoesToTheSplashWithoutMain() {
        // Initialising the ad SDK and keeping MainActivity alive sets up the case in which leaving
        // returns to an existing main screen.
        AdSdkHelper.initAdSdk("test")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(rule.app).clearNextStartedActivities()
        val boosted = open(121)
        var ads = 0
        boosted.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { ads++ }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
        // Leaving the boost result adds one view to the content frame, counted as the full-screen
        // video ad, and then finishes the page.
        leave(boosted)
        assertEquals(1, ads)
        assertTrue(boosted.isFinishing)
        val cleaned = open(122)
        leave(cleaned)
        assertTrue(cleaned.isFinishing)
        // The clean result shows no ad and starts nothing, because MainActivity is still there.
        assertEquals(null, shadowOf(cleaned).nextStartedActivity)

        // Once every activity is finished, leaving a result page starts the splash instead.
        ActivityStack.finishAll()
        val alone = open(122)
        leave(alone)
        assertEquals(SplashActivity::class.java.name, shadowOf(alone).nextStartedActivity.component!!.className)
        assertTrue(alone.isFinishing)
    }
}
