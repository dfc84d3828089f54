/*
 * Tests LockerMainFragment through LockerActivity once MonSDK is initialised: its clock format,
 * its ad reload on screen-on and its bottom padding from window insets. The xhdpi qualifier makes
 * 1 dp equal 2 px, which the padding numbers rely on. The tests use formatTime and lastAdLoadTime
 * on the class directly, and lastAdLoadTime is shared state that the ad test rewinds.
 */
package com.qb.mon.internal.locker

import android.content.Intent
import android.graphics.Insets
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.app.base.core.feature.lock.LockerActivity
import com.qb.battery.AppRule
import com.qb.mon.MonParam
import com.qb.mon.MonSDK
import com.qb.mon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class LockerMainFragmentTest {

    @get:Rule
    val rule = AppRule()

    @Before
    fun initSdk() = MonSDK.init(rule.app, MonParam.create())

    private fun locker(): LockerActivity = Robolectric.buildActivity(LockerActivity::class.java).setup().get().also { rule.idle(100) }

    @Test
    fun onlyTheSystemValue12GivesTheTwelveHourClock() {
        val quarterPastThree = Calendar.getInstance().apply { set(2024, 4, 10, 15, 5) }.timeInMillis
        // Only "12" gives 03:05. Both "24" and an unset value give the 24-hour form, 15:05.
        val shown = listOf("12", "24", null).map {
            Settings.System.putString(rule.app.contentResolver, Settings.System.TIME_12_24, it)
            LockerMainFragment.formatTime(rule.app, quarterPastThree)
        }
        assertEquals(listOf("03:05", "15:05", "15:05"), shown)
    }

    @Test
    fun theAdReloadsOnScreenOnOnlyFiveSecondsAfterTheLastLoad() {
        // Resetting the last load time lets the locker load its first ad when it opens.
        LockerMainFragment.lastAdLoadTime = 0
        val container = locker().findViewById<ViewGroup>(R.id.ad_container)
        val first = container.getChildAt(0)
        rule.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        rule.idle(100)
        // A screen-on within 100 ms of that load keeps the same ad view.
        assertSame(first, container.getChildAt(0))

        // Moving the last load 5000 ms back makes the next screen-on load a new ad view.
        LockerMainFragment.lastAdLoadTime -= 5000
        rule.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        rule.idle(100)
        assertNotSame(first, container.getChildAt(0))
    }

    @Test
    fun bottomPaddingIsTheInsetPlus8dpButAtLeast16dp() {
        val locker = locker()
        val main = locker.findViewById<View>(R.id.qb_mon_main_page_container)
        assertEquals(32, main.paddingBottom) // no insets yet: 16 dp
        val bottoms = listOf(10, 48).map {
            locker.findViewById<View>(R.id.qb_mon_locker_root)
                .dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, it)).build())
            main.paddingBottom
        }
        // In pixels, 10 + 16 = 26 is below the 32 minimum, so the padding is 32, while 48 + 16 =
        // 64 is kept as it is.
        assertEquals(listOf(32, 64), bottoms)
    }
}
