/*
 * Plays a two-second scan that counts a percentage from 0 to 100, then forwards to another screen
 * chosen by an int flag from the launching intent. Callers build that intent through the
 * companion. On creation the activity preloads ads, spins the background and starts the counter.
 * The counter's last update performs the navigation and finishes this activity. The back key is
 * swallowed throughout, and the animator is the only state held, cancelled in onDestroy.
 */
package com.qb.battery.module.battery

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import app.config.IntentKeys
import app.battery.util.AdCacheManager
import app.battery.util.Analytics
import app.battery.util.ResourceHelper
import app.battery.util.RotationAnimHelper
import app.battery.util.StaleChecker
import com.gyf.immersionbar.ImmersionBar
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.result.ResultActivity

class BatteryScanActivity : BasicActivity() {

    /**
     * Kept so onDestroy can cancel it; null until startScanAnimation runs.
     */
    private var animator: ValueAnimator? = null

    override fun getLayoutResId() = R.layout.activity_battery_scan

    override fun initView() {
        initScan()
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (event.keyCode == KeyEvent.KEYCODE_BACK)
            true
        else
            super.dispatchKeyEvent(event)

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further update callbacks, so a destroyed activity no longer sets text
        // or starts another screen.
        animator?.cancel()
    }

    private fun initScan() {
        ImmersionBar.with(this).fitsSystemWindows(false).init()

        // 预加载
        AdCacheManager.loadFullVideo(this, "fv1001")
        AdCacheManager.preloadNativeExpress(this, "l301")

        // Animate background
        RotationAnimHelper.startRotation(findViewById<ImageView>(R.id.ivBatteryScanBg))

        // Start scan animation
        startScanAnimation()
    }

    private fun startScanAnimation() {
        // Flags 1 and 2 lead to the clean or result screen, and 3 leads to
        // BatteryExaminationActivity. With 0 (the default when the extra is missing) or any other
        // value, no description is set and nothing navigates at 100.
        val intentFlag = intent.getIntExtra(IntentKeys.ConfigStore.fromNotificationKey(), 0)

        // Set description text
        when (intentFlag) {
            1 -> {
                findViewById<TextView>(R.id.tvBatteryScanDesc).text =
                    ResourceHelper.get(R.string.phone_battery_scan_hint_text)
                Analytics.onEvent("notification_bar_saving_click")
            }
            2 -> {
                findViewById<TextView>(R.id.tvBatteryScanDesc).text =
                    ResourceHelper.get(R.string.phone_battery_scan_hint_text)
            }
            3 -> {
                findViewById<TextView>(R.id.tvBatteryScanDesc).text =
                    ResourceHelper.get(R.string.phone_battery_examination_hint_text)
            }
        }

        // The animation is linear over 2000 ms, so the percentage climbs about one point every 20
        // ms. The update that reports 100 triggers the navigation.
        animator = ValueAnimator.ofInt(0, 100).apply {
            duration = 2000L
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                findViewById<TextView>(R.id.tvBatteryScanProgress).text =
                    String.format(
                        ResourceHelper.get(R.string.percent_unit_text),
                        animatedValue
                    )

                if (animatedValue == 100) {
                    when (intentFlag) {
                        1, 2 -> {
                            // When StaleChecker reports the saving as expired, the clean screen
                            // runs; otherwise the result screen opens straight away.
                            if (StaleChecker.isPowerSavingExpired()) {
                                navigateTo(BatteryCleanActivity::class.java)
                            } else {
                                navigateToResult()
                            }
                        }
                        3 -> {
                            navigateTo(BatteryExaminationActivity::class.java)
                        }
                    }
                }
            }
            start()
        }
    }

    private fun navigateTo(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
        // Finishing removes the scan from the back stack, so back from the next screen does not
        // return to it.
        finish()
    }

    private fun navigateToResult() {
        val intent = Intent(this, ResultActivity::class.java).apply {
            // The extras use literal keys and the result code 112, passed as given. CLEAR_TOP
            // closes any activities above an existing ResultActivity in the task.
            putExtra("result_act", 112)
            putExtra("result_fg_need_interest", true)
            putExtra("result_fg_need_pre_load_ad", true)
            putExtra("result_fg_need_show_value", false)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }

    companion object LaunchIntentFactory {

        fun createIntent(
            context: Context?,
            intentFlag: Int
        ): Intent {
            // The flag is stored under the same key startScanAnimation reads. CLEAR_TOP closes
            // whatever sits above an existing BatteryScanActivity in the task.
            return Intent(context, BatteryScanActivity::class.java).apply {
                putExtra(
                    IntentKeys.ConfigStore.fromNotificationKey(),
                    intentFlag
                )
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }
}
