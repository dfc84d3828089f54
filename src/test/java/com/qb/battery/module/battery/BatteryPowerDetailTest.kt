/*
 * Checks the power-detail screen: without usage access the home entry first opens the system's
 * usage-access settings, and once access is allowed and the result comes back, the detail screen
 * opens. The screen estimates how long the remaining charge lasts for several uses and ranks the
 * recent apps by foreground time. Usage stats, a resolvable settings intent and the battery level
 * are all set up before the home entry is tapped. The power-saving button then leads to the scan
 * screen with its own entry extra.
 */
package com.qb.battery.module.battery

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.IntentKeys
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.home.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class BatteryPowerDetailTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun detailsEstimateTheUsesThenRankTheRecentApps() {
        val usage = shadowOf(rule.app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // Five packages with usage, including the app itself and one with under a second of use,
        // so the ranking shows which ones it lists.
        for ((pkg, ms) in listOf("com.example.app2" to 7_200_000L, "com.example.app1" to 10_800_000L, rule.app.packageName to 20_000_000L,
                "com.example.app3" to 999L, "com.gone.app" to 5_000_000L)) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now - 60_000).setTotalTimeInForeground(ms).build())
        }
        // Gives the usage-access settings intent a screen to resolve to, so the app can start it.
        shadowOf(rule.app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "UsageAccess" } })
        rule.battery(60)

        // no usage access yet: the system's usage-access screen first, the details once it is given
        val usageAccess = { mode: Int -> shadowOf(rule.app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, rule.app.applicationInfo.uid, rule.app.packageName, mode) }
        usageAccess(AppOpsManager.MODE_IGNORED)
        val request = rule.openFromHome(R.id.ivBatteryContentWhite)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.action)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // The result goes to the home screen's instance, which then starts the detail screen on
        // the application context.
        shadowOf(MainActivity.getInstance()!!).receiveResult(request, Activity.RESULT_OK, null)
        val detailIntent = shadowOf(rule.app).nextStartedActivity

        val detail = Robolectric.buildActivity(BatteryPowerDetailActivity::class.java, detailIntent).setup().get()
        assertEquals("耗电详情", detail.findViewById<TextView>(R.id.toolbarTitleTv).text)
        // The level set above appears here as 60%.
        assertEquals("剩余电量60%，预计可用", detail.findViewById<TextView>(R.id.tvPowerDetailPredictPower).text)
        // Robolectric's power profile gives a 1000 mAh battery: 600 mAh left
        assertEquals(listOf("可用时长", "待机 3小时0分钟", "电话 2小时18分钟", "听音乐 2小时24分钟", "看电影 1小时49分钟", "玩游戏 0小时54分钟",
            "当天耗电排行", "App 1 02:59:59", "App 2 01:59:59"), detail.findViewById<RecyclerView>(R.id.rvPowerRankings).rows(R.id.tvRankingTitle, R.id.tvRankingAppName, R.id.tvRankingTotalTime))

        detail.findViewById<TextView>(R.id.btnPowerSaving).performClick()
        val scan = shadowOf(detail).nextStartedActivity
        assertEquals(BatteryScanActivity::class.java.name, scan.component!!.className)
        // The scan screen is told it was entered from here by the value 2 under the notification
        // key.
        assertEquals(2, scan.getIntExtra(IntentKeys.ConfigStore.fromNotificationKey(), 0))
    }
}
