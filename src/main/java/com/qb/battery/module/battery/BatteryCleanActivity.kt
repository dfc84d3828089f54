/*
 * Runs a battery-saving screen: a spinning icon plays while a random set of installed non-system
 * apps goes to a rolling view, and each count change from that view updates two labels. When the
 * count reaches the number of picked apps, the save time and a random extra duration are stored,
 * two task events are posted, and scanDone is set. Leaving needs both a finished scan and a known
 * ad outcome in adResult. Whichever of the count callback or onFullVideoEvent arrives second opens
 * the ad or the result page.
 */
package com.qb.battery.module.battery

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.animation.LinearInterpolator
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.result.ResultActivity
import app.task.TaskIdRecord
import app.task.TaskName
import app.battery.util.AdCacheManager
import app.battery.util.BatteryPreferences
import app.battery.util.RandomPicker
import app.battery.util.ResourceHelper
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_battery_clean.*
import app.task.TaskIdHolder
import lib.common.util.ActivityHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 省电页面
 */
class BatteryCleanActivity : BasicActivity() {

    /**
     * Kept so that onDestroy can stop the endless rotation.
     */
    private var rotationAnimator: ObjectAnimator? = null
    private var scanDone = false
    /**
     * Null until an ad event arrives; true means the full-screen ad loaded, false means it failed
     * to load.
     */
    private var adResult: Boolean? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_battery_clean
    }

    override fun initView() {
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        startRotateAnimation()
        scanInstalledApps()
    }

    private fun scanInstalledApps() {
        // This is an upper bound on how many apps to pick. If the device has fewer non-system
        // apps, fewer are picked: a bound of 8 with 5 user apps picks 5.
        val totalAppSize = BatteryPreferences.instance.savePowerAppNum
        val pm = packageManager
        val installedPackages = pm.getInstalledPackages(0)
        val pickedPackages = ArrayList<PackageInfo>()
        // Shuffling first makes the picked subset differ from one visit to the next.
        installedPackages.shuffle()
        for (info in installedPackages) {
            // Apps carrying the system flag are skipped and never count toward the bound.
            if (info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                continue
            }
            pickedPackages.add(info)
            if (pickedPackages.size == totalAppSize) {
                break
            }
        }

        tvAppCount.text = "0"
        // The first label shows the configured bound, while later updates use targetCount, the
        // number actually picked.
        tvSleepApp.text = String.format(ResourceHelper.instance.getString(R.string.phone_battery_clean_hint_text2), 0, totalAppSize)
        val targetCount = pickedPackages.size
        ivAutoVerRoll.setAppList(pickedPackages, pm)
        ivAutoVerRoll.setOnAppCountChange { appSize ->
            if (ActivityHelper.instance.isActivityAlive(this@BatteryCleanActivity)) {
                if (tvSleepApp != null) {
                    tvSleepApp.text = String.format(ResourceHelper.instance.getString(R.string.phone_battery_clean_hint_text2), appSize, targetCount)
                }
                if (tvAppCount != null) {
                    tvAppCount.text = appSize.toString()
                }
                if (appSize == targetCount) {
                    BatteryPreferences.instance.run {
                        cleanTimeBattery = System.currentTimeMillis()
                        saveBatteryMoreTime = RandomPicker.instance.randomDuration()
                    }
                    EventBus.getDefault().post(TaskIdHolder(45660001))
                    EventBus.getDefault().post(TaskIdRecord(600))
                    scanDone = true
                    // 广告已有加载结果时才跳转，否则等待 onFullVideoEvent
                    if (adResult != null) {
                        if (adResult!!) {
                            showFullVideoAd()
                        } else {
                            openResultPage()
                        }
                    }
                }
            }
        }
    }

    private fun showFullVideoAd() {
        AdCacheManager.instance.showFullVideo(this, "fv1001", object : AdCacheManager.DismissListener {
            override fun onDismiss(isFullVideo: Boolean) {
                openResultPage()
            }
        })
    }

    private fun startRotateAnimation() {
        // Rotating from 0 to 720 degrees in 1000 ms, linear and repeating forever, gives two full
        // turns per second until onDestroy cancels it.
        rotationAnimator = ObjectAnimator.ofFloat(ivBatteryClean, "rotation", 0f, 720f)
        rotationAnimator?.setDuration(1000)
        rotationAnimator?.setRepeatCount(ValueAnimator.INFINITE)
        rotationAnimator?.setInterpolator(LinearInterpolator())
        rotationAnimator?.start()
    }

    private fun openResultPage() {
        val jump = Intent(this@BatteryCleanActivity, ResultActivity::class.java)
        jump.putExtra("result_act", 112)
        jump.putExtra("result_fg_need_interest", true)
        jump.putExtra("result_fg_need_pre_load_ad", true)
        jump.putExtra("result_fg_need_show_value", true)
        // CLEAR_TOP closes activities above an existing ResultActivity in the task, and finish
        // removes this page so it cannot be returned to.
        jump.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(jump)
        finish()
    }

    /**
     * Sticky delivery means an ad outcome posted before this page subscribed still reaches it.
     * Events for other ad names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onFullVideoEvent(event: TaskName) {
        if (event.name == "fv1001") {
            adResult = true
            if (scanDone) {
                showFullVideoAd()
            }
        } else if (event.name == "fv1001AD_LOAD_ERROR") {
            adResult = false
            if (scanDone) {
                openResultPage()
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every back key event is consumed, so the page cannot be left with the back key while the
        // scan runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event);
    }

    override fun onDestroy() {
        super.onDestroy()
        rotationAnimator?.cancel()
    }

    /**
     * Returning to this page after it was stopped closes it instead of resuming the scan.
     */
    override fun onRestart() {
        super.onRestart()
        finish()
    }

}
