/*
 * Drives the lock screen as a user would. lock() sends a screen off before and after privacy
 * consent, builds the started LockerActivity and expects its pager to be on the main page. The
 * tests then check the clock, date, shimmer and ad, the news channels and their lists on the next
 * page, and that window insets reach the shown page. The main looper only moves when rule.idle
 * advances it, so drags and animations run only as far as each test lets time pass.
 */
package com.app.base.core.feature.lock

import android.content.Intent
import android.graphics.Insets
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.battery.util.BatteryPreferences
import com.qb.battery.AppRule
import com.qb.mon.ColorTransitionTitle
import com.qb.mon.R
import com.qb.mon.internal.locker.LockerMainFragment
import com.romainpiel.shimmer.ShimmerTextView
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class LockerActivityTest {

    @get:Rule
    val rule = AppRule()

    /** Before consent a screen off opens nothing; after it (as the app runs it) it opens the lock screen. */
    private fun lock(): LockerActivity {
        ShadowChoreographer.setPaused(true) // frames follow the clock, so the endless shimmer can be watched
        rule.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.idle()
        // Consent has not been given yet, so no activity is queued.
        assertNull(shadowOf(rule.app).nextStartedActivity)
        BatteryPreferences.setAgreePrivateFlag(true)
        rule.app.onPrivacyAgreed()
        // The value is held on the class and would otherwise carry over from an earlier test.
        LockerMainFragment.lastAdLoadTime = 0
        rule.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.idle()
        val started = shadowOf(rule.app).nextStartedActivity
        assertEquals(LockerActivity::class.java.name, started.component!!.className)
        // Robolectric only records started intents, so the recorded one is replayed into a built
        // activity.
        val locker = Robolectric.buildActivity(LockerActivity::class.java, started).setup().get()
        rule.idle(100)
        // Page 1 is the main page: page 0 lies to its left and the news page, page 2, to its
        // right.
        assertEquals(1, locker.findViewById<ViewPager>(R.id.qb_mon_locker_pager).currentItem) // the main page
        return locker
    }

    private val start = Date()

    /** The time as the pattern shows it now, or at the test's start (a minute may turn meanwhile). */
    private fun now(pattern: String) = setOf(SimpleDateFormat(pattern).format(start), SimpleDateFormat(pattern).format(Date()))

    /** Drags the pager by pages of its width (positive: to the next page). */
    private fun swipe(pager: ViewPager, pages: Float) {
        // Ten steps of a tenth of the distance, with 10 ms of idle between them, give the pager a
        // gradual drag rather than one jump. A negative drag offset moves toward the next page.
        pager.beginFakeDrag()
        repeat(10) { pager.fakeDragBy(-pages * pager.width / 10); rule.idle(10) }
        pager.endFakeDrag()
        // One second lets the settle animation finish before currentItem is read.
        rule.idle(1000)
    }

    /** The texts under view, in order. */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun screenOffShowsTimeDateAdAndShimmerAndTheAdClickCloses() {
        val locker = lock()
        val time = locker.findViewById<TextView>(R.id.tv_time)
        assertTrue(time.text.toString() in now("HH:mm"))
        val date = locker.findViewById<TextView>(R.id.tv_date_week).text.toString()
        // The date and weekday are separated by three spaces, and the shown text must match the
        // pattern exactly.
        assertTrue(date, now("M月d日   EEEE").contains(date))
        val shimmer = locker.findViewById<ShimmerTextView>(R.id.shimmer_text_view)
        // Recorded before time advances, so a changed gradientX proves the shimmer is animating
        // and not merely started.
        val gradient = shimmer.gradientX
        // Eight steps of 250 ms advance the paused choreographer's frames by two seconds.
        repeat(8) { rule.idle(250) }
        assertTrue(shimmer.isShimmering)
        assertTrue(shimmer.gradientX != gradient)

        // The clock format is switched to 12 hours and the text cleared before the tick. The check
        // therefore shows that the clock redraws on ACTION_TIME_TICK and follows the setting.
        Settings.System.putString(locker.contentResolver, Settings.System.TIME_12_24, "12")
        time.text = ""
        rule.app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        rule.idle(100)
        assertTrue(time.text.toString() in now("hh:mm"))

        val ad = locker.findViewById<ViewGroup>(R.id.ad_container).getChildAt(0)
        // One click on the ad must both close the lock screen and record the click event.
        ad.performClick()
        assertTrue(locker.isFinishing)
        assertTrue("lockscreen_applock_lockpage_l_click" in MobclickAgent.events)
    }

    @Test
    fun newsPageShowsChannelsAndTheirNewsAndSwipingToBlankCloses() {
        val locker = lock()
        val pager = locker.findViewById<ViewPager>(R.id.qb_mon_locker_pager)
        swipe(pager, 1f)
        assertEquals(2, pager.currentItem)
        // Channel titles are collected by walking the indicator's views and keeping the
        // ColorTransitionTitle ones.
        val titles = texts(locker.findViewById(R.id.qb_mon_magic_news_indicator)).filterIsInstance<ColorTransitionTitle>()
        assertEquals(listOf("头条", "国内", "国际", "娱乐", "体育", "军事", "科技", "财经", "游戏", "汽车", "健康"), titles.map { it.text.toString() })
        val news = locker.findViewById<ViewPager>(R.id.qb_mon_news_view_pager)
        // A page counts as shown when its left edge equals currentItem times the pager width. This
        // excludes the neighbouring pages the pager also keeps as children.
        fun shown() = (0 until news.childCount).map { news.getChildAt(it) }
            .filter { it.left == news.currentItem * news.width }.flatMap { texts(it) }.map { it.text.toString() }
        // waitFor is needed because the news arrives from the network on another thread.
        rule.waitFor { "头条新闻样例1" in shown() }

        // Tapping the second title moves the news pager to page 1 within the one-second idle.
        titles[1].performClick()
        rule.idle(1000)
        assertEquals(1, news.currentItem)
        assertTrue("国内新闻样例1" in shown())
        swipe(news, 1f)
        assertEquals(2, news.currentItem)
        rule.waitFor { "国际新闻样例1" in shown() }

        // The first swipe back reaches the main page; the second reaches the blank page 0, which
        // closes the lock screen.
        swipe(pager, -1f)
        swipe(pager, -1f)
        assertTrue(locker.isFinishing)
    }

    @Test
    fun windowInsetsReachTheShownPage() {
        val locker = lock()
        // The system insets are 60 px at the top and 48 px at the bottom.
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 48)).build()
        locker.findViewById<View>(R.id.qb_mon_locker_root).dispatchApplyWindowInsets(insets)
        val main = locker.findViewById<View>(R.id.qb_mon_main_page_container)
        // The top padding is the inset as given, but the bottom padding comes out as 56 from a 48
        // inset, so the main page does not pass the bottom inset through unchanged.
        assertEquals(listOf(60, 56), listOf(main.paddingTop, main.paddingBottom))

        swipe(locker.findViewById(R.id.qb_mon_locker_pager), 1f)
        // On the news page the same insets land as the header's top padding and the slider's
        // bottom margin.
        assertEquals(60, locker.findViewById<View>(R.id.qb_mon_news_page_header).paddingTop)
        assertEquals(56, (locker.findViewById<View>(R.id.qb_mon_news_slider).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }
}
