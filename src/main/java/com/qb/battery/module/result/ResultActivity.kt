/*
 * Shows a result screen whose title bar and two text views depend on an integer router code, with
 * a ResultFragment added below them. createIntent packs the router and a from-notification flag
 * into the launch intent. setupContent reads both, fills the texts for the matching router case,
 * and then adds the fragment with the same router. Leaving always goes through handleExit, reached
 * from dispatchKeyEvent and onBackPressed. It restarts at the splash screen, finishes, opens the
 * main activity, or for one router first shows a full-screen ad through showAdThenClose and
 * applyAdResult.
 */
package com.qb.battery.module.result

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.qb.adsdk.AdSdk
import app.ads.AdLoadCallbackAdapter
import app.activity.CleanManager
import app.config.IntentKeys
import app.ui.dpToPx
import app.ui.getScreenWidth
import app.ui.pxToDp
import app.battery.util.AdCacheManager
import app.battery.util.Analytics
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryInfo
import app.battery.util.BatteryPreferences
import app.battery.util.DeviceUtils
import app.battery.util.ResourceHelper
import app.battery.util.TimeFormatter
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity

class ResultActivity : BasicActivity() {

    /**
     * Assigned from the launch intent in setupContent and false until then. When true, the exits
     * through finishOrReturn and applyAdResult open the main activity instead of finishing.
     */
    private var fromNotification = false

    private fun addResultFragment() {
        // A fragment restored with the activity is kept.
        if (supportFragmentManager.findFragmentById(R.id.flContainer) != null) return
        // This is the same extra that setupContent switches on. A missing value gives 0, which no
        // suggestion row in the fragment matches, so no row is skipped by router.
        val router = intent.getIntExtra("result_act", 0)
        val needInterest = intent.getBooleanExtra("result_fg_need_interest", false)
        val needPreLoadAd = intent.getBooleanExtra("result_fg_need_pre_load_ad", false)
        // The title is empty and isFinish is true; the fragment hands isFinish on to
        // ResultAdapter. createIntent sets neither the interest extra nor the pre-load extra, so
        // intents it builds give false for both.
        val fragment = ResultFragment.newInstance("", router, needInterest, needPreLoadAd, true)
        supportFragmentManager.beginTransaction()
            .add(R.id.flContainer, fragment)
            .commitAllowingStateLoss()
    }

    private fun handleExit() {
        // Runs before any branch on every exit, with the same ad code that the fragment's native
        // banner uses.
        AdCacheManager.cacheLoadedAd("l301")
        // With MainActivity gone, this activity is not finished here. Restarting at the splash
        // screen is the whole exit.
        if (DeviceUtils.isMainActivityInStack()) {
            // Phone boost results show an ad before leaving
            when (intent.getIntExtra("result_act", 0)) {
                // closeActivity is true and the field fromNotification is passed through, so
                // applyAdResult finishes or opens the main activity once the ad loads or fails.
                121 -> showAdThenClose("t903", true, fromNotification)
                else -> finishOrReturn()
            }
        } else {
            DeviceUtils.restartToSplash(this)
        }
    }

    /**
     * Opening the main activity does not finish this one here; only the path without a
     * notification calls finish.
     */
    private fun finishOrReturn() {
        if (fromNotification) {
            DeviceUtils.startMainActivity(this)
        } else {
            finish()
        }
    }

    /**
     * The parameter shadows the field of the same name. A notification launch takes precedence: it
     * starts the main activity and ignores closeActivity. Otherwise the activity finishes only
     * when closeActivity is true.
     */
    private fun applyAdResult(closeActivity: Boolean, fromNotification: Boolean) {
        if (fromNotification) {
            DeviceUtils.startMainActivity(this)
            return
        }
        if (closeActivity) {
            finish()
        }
    }

    private fun setupContent() {
        // The key comes from IntentKeys, so it matches the one createIntent writes.
        fromNotification = intent.getBooleanExtra(IntentKeys.ConfigStore.fromNotificationKey(), false)
        val router = intent.getIntExtra("result_act", 0)
        // createIntent never sets this extra, so its intents read false here. Every case that
        // checks the flag then shows its already-done texts.
        val needShowValue = intent.getBooleanExtra("result_fg_need_show_value", false)
        // A router with no matching case leaves the title bar and both text views as the layout
        // defines them, but the fragment is still added below.
        when (router) {
            112 -> {
                Analytics.onEvent("saving_page")
                setTitleBar(ResourceHelper.resolve(R.string.result_battery_clean_title_text))
                findViewById<TextView>(R.id.tvFunTitle).text =
                    if (!needShowValue) {
                        ResourceHelper.resolve(R.string.result_battery_clean_already_text)
                    } else {
                        val spanTxt = String.format(
                            ResourceHelper.resolve(R.string.result_battery_clean_hint_text),
                            BatteryPreferences.saveBatteryMoreTime,
                        )
                        // Colors from index 6 to the end of the formatted text. The inserted saved
                        // time is the only colored part just when the template's fixed text before
                        // it is exactly six characters long.
                        TimeFormatter.highlight(
                            spanTxt,
                            6,
                            spanTxt.length,
                            ContextCompat.getColor(this, R.color.color_ffe853),
                        )
                    }
                findViewById<TextView>(R.id.tvFunDesc).text = ResourceHelper.resolve(R.string.result_battery_clean_desc_text)
            }

            113 -> {
                Analytics.onEvent("battery_cooling_page")
                setTitleBar(ResourceHelper.resolve(R.string.result_battery_cooling_title_text))
                if (!needShowValue) {
                    findViewById<TextView>(R.id.tvFunTitle).text = ResourceHelper.resolve(R.string.result_battery_cooling_already_text)
                    findViewById<TextView>(R.id.tvFunDesc).text = ResourceHelper.resolve(R.string.result_already_clean_desc_text)
                } else {
                    findViewById<TextView>(R.id.tvFunTitle).text = ResourceHelper.resolve(R.string.result_battery_cooling_hint_text)
                    findViewById<TextView>(R.id.tvFunDesc).text = ResourceHelper.resolve(R.string.result_battery_cooling_desc_text)
                }
            }

            114 -> {
                Analytics.onEvent("power_testing_page")
                setTitleBar(ResourceHelper.resolve(R.string.result_check_power_consumption_title_text))
                findViewById<TextView>(R.id.tvFunTitle).text = ResourceHelper.resolve(R.string.result_check_power_consumption_hint_text)
                // Hours and minutes are passed as strings and the result is inserted into the
                // template with String.format. This case applies no highlight and does not read
                // needShowValue.
                val powerTime =
                    TimeFormatter.formatPowerTime(
                        BatteryInfo.getHoursLeft().toString(),
                        BatteryInfo.getMinutesLeft().toString(),
                    )
                val spanTxt = String.format(ResourceHelper.resolve(R.string.result_check_power_consumption_desc_text), powerTime)
                findViewById<TextView>(R.id.tvFunDesc).text = spanTxt
            }

            121 -> {
                Analytics.onEvent("speed_page")
                setTitleBar(ResourceHelper.resolve(R.string.result_phone_boost_title_text))
                if (!needShowValue) {
                    findViewById<TextView>(R.id.tvFunTitle).text = ResourceHelper.resolve(R.string.result_phone_boost_already_text)
                    findViewById<TextView>(R.id.tvFunDesc).text = ResourceHelper.resolve(R.string.result_already_clean_desc_text)
                } else {
                    val percent = BatteryPreferences.phoneBoostUpPercent
                    val spanTxt = String.format(ResourceHelper.resolve(R.string.result_phone_boost_hint_text), percent)
                    // The highlight runs from index 7 to the end, the same scheme as the
                    // battery-clean case with a seven-character lead.
                    val builder = TimeFormatter.highlight(
                        spanTxt,
                        7,
                        spanTxt.length,
                        ContextCompat.getColor(this, R.color.color_ffe853),
                    )
                    findViewById<TextView>(R.id.tvFunTitle).text = builder
                    val resultPhoneBoostDesc = String.format(
                        ResourceHelper.resolve(R.string.result_phone_boost_desc_text),
                        BatteryPreferences.phoneBoostCleanAppSize,
                    )
                    findViewById<TextView>(R.id.tvFunDesc).text = resultPhoneBoostDesc
                }
            }

            122 -> {
                Analytics.onEvent("clean_page")
                setTitleBar(ResourceHelper.resolve(R.string.result_phone_clean_title_text))
                if (!needShowValue) {
                    findViewById<TextView>(R.id.tvFunTitle).text = ResourceHelper.resolve(R.string.result_phone_clean_already_text)
                    findViewById<TextView>(R.id.tvFunDesc).text = ResourceHelper.resolve(R.string.result_already_clean_desc_text)
                } else {
                    val formatFileSize = AppInfoHelper
                        .formatFileSize(BatteryPreferences.currentPhoneCleanSize)
                    val spanTxt = String.format(ResourceHelper.resolve(R.string.result_phone_clean_hint_text), formatFileSize)
                    // Colors the first formatFileSize.length characters, which match the size only
                    // when the template begins with it. For example, a size string of 7 characters
                    // colors indices 0 to 6.
                    val builder = TimeFormatter.highlight(
                        spanTxt,
                        0,
                        formatFileSize.length,
                        ContextCompat.getColor(this, R.color.color_ffe853),
                    )
                    findViewById<TextView>(R.id.tvFunTitle).text = builder
                    // For example, 12.345 becomes 12.35 and then 12.35%. String.format uses the
                    // default locale here, so the decimal separator follows the device.
                    val percent = String.format("%.2f", BatteryPreferences.totalCleanRubbishPercent)
                    val descPercent = percent + "%"
                    findViewById<TextView>(R.id.tvFunDesc).text = String.format(ResourceHelper.resolve(R.string.result_phone_clean_desc_text), descPercent)
                }
            }
        }
        // Runs after the texts are set for every router, including routers with no case.
        addResultFragment()
    }

    private fun showAdThenClose(adCode: String, closeActivity: Boolean, fromNotification: Boolean) {
        // With ads off, the exit result is applied at once.
        if (CleanManager.isAdEnabled()) {
            // Screen width minus 40dp on each side, passed in dp. For example, at density 3 on a
            // 1080px screen, 1080 − 240 = 840 px, that is 280 dp.
            val adWidth = getScreenWidth() - dpToPx(40.0f).toFloat() * 2
            // Both callbacks lead to applyAdResult, so the exit proceeds as soon as the ad loads
            // or fails, not when it is closed. If neither callback fires, the activity stays where
            // it is.
            AdSdk.getInstance().showFullVideo(this, adCode, pxToDp(adWidth).toFloat(), object : AdLoadCallbackAdapter() {
                override fun onAdLoaded(adCode: String?) {
                    super.onAdLoaded(adCode)
                    applyAdResult(closeActivity, fromNotification)
                }

                override fun onError(adCode: String?, adType: Int, message: String?) {
                    super.onError(adCode, adType, message)
                    applyAdResult(closeActivity, fromNotification)
                }
            })
        } else {
            applyAdResult(closeActivity, fromNotification)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_result
    }

    override fun initView() {
        // All intent reading and fragment setup happen through this call.
        setupContent()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every back event that is not ACTION_UP is consumed, including key repeats; only the
        // first press runs handleExit. Only the release reaches super.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action != KeyEvent.ACTION_UP) {
            if (event.repeatCount == 0) handleExit()
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    override fun onBackPressed() {
        // super runs before handleExit, so the base class's default back handling happens first
        // and handleExit acts after it.
        super.onBackPressed()
        handleExit()
    }

    companion object {
        fun createIntent(context: Context?, router: Int, fromNotification: Boolean): Intent {
            val intent = Intent(context, ResultActivity::class.java)
            // A distinct action on each call makes the intents unequal under Intent.filterEquals,
            // which PendingIntent uses to match intents.
            intent.setAction("" + System.currentTimeMillis())
            intent.putExtra(IntentKeys.ConfigStore.fromNotificationKey(), fromNotification)
            intent.putExtra("result_act", router)
            // Replaces any earlier flags. If an instance already exists in the task, the
            // activities above it are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }
}
