/*
 * Plays a cooling animation and then leaves for the result page, showing a full-screen ad first
 * when one has loaded. initView requests the ad, starts a looping Lottie animation and a
 * status-bar colour gradient, then either counts an app number down to zero or, with no number,
 * waits two seconds. Both paths end in proceedToResult, which sets readyToLeave. The page leaves
 * only once readyToLeave is set and adResult is known, so whichever of proceedToResult or
 * onFullVideoEvent comes second does the navigation.
 */
package com.qb.battery.module.battery

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.result.ResultActivity
import com.qb.battery.widget.GradientView
import app.task.TaskIdRecord
import app.task.TaskName
import app.battery.util.AdCacheManager
import app.battery.util.BatteryPreferences
import app.battery.util.ResourceHelper
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_battery_cooling_anim.*
import app.task.TaskIdHolder
import lib.common.util.ActivityHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 电池降温动画页面
 */
class BatteryCoolingAnimActivity : BasicActivity() {

    /**
     * Set once the animation path has finished; onFullVideoEvent navigates only after this is
     * true.
     */
    private var readyToLeave = false
    /**
     * Null while the ad load is pending; true for a loaded ad, false for a load error.
     */
    private var adResult: Boolean? = null
    private var valueAnimator: ValueAnimator? = null
    /**
     * Read from the launching intent and passed on unchanged to the result page.
     */
    private var needShowValue = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_battery_cooling_anim
    }

    override fun initView() {
        // The ad is requested before any animation starts, so it has the whole animation time to
        // load. Its outcome comes back through onFullVideoEvent under the same name.
        AdCacheManager.instance.loadFullVideo(this, "fv1101")
        lottieBatteryCoolingAnim.imageAssetsFolder = "images"
        lottieBatteryCoolingAnim.setAnimation("temperature_lottie.json")
        lottieBatteryCoolingAnim.repeatCount = ValueAnimator.INFINITE
        lottieBatteryCoolingAnim.playAnimation()
        setupGradient()
        startAnimation()
    }

    private fun proceedToResult() {
        readyToLeave = true
        // If the ad outcome is still null, nothing happens here and onFullVideoEvent completes the
        // hand-off later.
        if (adResult != null) {
            if (adResult!!) {
                showFullVideoAd()
            } else {
                openResultPage()
            }
        }
    }

    private fun setupGradient() {
        val begin: Int
        val middle: Int
        val end: Int
        needShowValue = intent.getBooleanExtra("result_fg_need_show_value", false)
        val greenColor = ContextCompat.getColor(this, R.color.color_00c459)
        val redColor = ContextCompat.getColor(this, R.color.color_fd6f5c)
        // With a value to show, the status bar moves from red to green over 2000 ms. Otherwise all
        // three stops are green and the colour stays fixed.
        if (needShowValue) {
            begin = redColor
            middle = 0
            end = greenColor
        } else {
            begin = greenColor
            middle = greenColor
            end = greenColor
        }
        gradientView.startGradient(2000, begin, middle, end, object : GradientView.OnColorChangeListener {
            override fun onColorChange(color: Int) {
                // ImmersionBar is re-initialised on each colour step so that the status bar
                // follows the gradient view.
                ImmersionBar.with(this@BatteryCoolingAnimActivity).statusBarColorInt(color).statusBarDarkFont(true).init()
            }
        })
    }

    private fun showFullVideoAd() {
        AdCacheManager.instance.showFullVideo(this, "fv1101", object : AdCacheManager.DismissListener {
            override fun onDismiss(isFullVideo: Boolean) {
                openResultPage()
            }
        })
    }

    private fun startAnimation() {
        // Number of apps from the scan page. A missing extra counts as 0 and takes the no-count
        // path.
        val feverAppSize = intent.getIntExtra("feverAppSize", 0)
        if (feverAppSize > 0) {
            runCountdownAnimation(feverAppSize)
        } else {
            // INVISIBLE keeps the number's space in the layout, so the rest of the layout does not
            // shift.
            tvTemperature.visibility = View.INVISIBLE
            tvBatteryCoolingAnimDesc.text = ResourceHelper.instance.getString(R.string.battery_cooling_anim_already_text)
            Handler(Looper.getMainLooper()).postDelayed({
                proceedToResult()
            }, 2000)
        }
    }

    private fun openResultPage() {
        val jump = Intent(this@BatteryCoolingAnimActivity, ResultActivity::class.java)
        jump.putExtra("result_act", 113)
        jump.putExtra("result_fg_need_interest", true)
        jump.putExtra("result_fg_need_pre_load_ad", true)
        // Unlike the clean page, this flag is forwarded from the incoming intent instead of always
        // being true.
        jump.putExtra("result_fg_need_show_value", needShowValue)
        jump.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(jump)
        finish()
    }

    private fun runCountdownAnimation(feverAppSize: Int) {
        tvTemperature.text = feverAppSize.toString()
        tvBatteryCoolingAnimDesc.text = ResourceHelper.instance.getString(R.string.battery_cooling_anim_text)
        // Counts the shown number down from feverAppSize to 0 linearly over 3000 ms. For example,
        // 21 drops by about 7 each second.
        valueAnimator = ValueAnimator.ofInt(feverAppSize, 0)
        valueAnimator?.setDuration(3000)
        valueAnimator?.interpolator = LinearInterpolator()
        valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Update frames can still arrive after the page is gone, so views are touched only
                // while the activity is alive.
                if (!ActivityHelper.instance.isActivityAlive(this@BatteryCoolingAnimActivity)) {
                    return
                }
                tvTemperature.text = animation.animatedValue.toString()
            }
        })
        valueAnimator?.addListener(object : Animator.AnimatorListener {
            // This records the cooling time and then hands off to proceedToResult, which waits for
            // the ad outcome if it is not yet known. The cancel in onDestroy also ends the animator,
            // and a destroyed page records and opens nothing.
            override fun onAnimationEnd(animation: Animator?) {
                if (!ActivityHelper.instance.isActivityAlive(this@BatteryCoolingAnimActivity)) {
                    return
                }
                BatteryPreferences.instance.batteryCoolingTime = System.currentTimeMillis()
                EventBus.getDefault().post(TaskIdHolder(45660001))
                EventBus.getDefault().post(TaskIdRecord(601))
                proceedToResult()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        valueAnimator?.start()
    }

    /**
     * Sticky delivery lets an ad outcome posted before subscribing still reach this page. Names
     * for other ads are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onFullVideoEvent(event: TaskName) {
        if (event.name == "fv1101") {
            adResult = true
            if (readyToLeave) {
                showFullVideoAd()
            }
        } else if (event.name == "fv1101AD_LOAD_ERROR") {
            adResult = false
            if (readyToLeave) {
                openResultPage()
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // All back key events are consumed, so the countdown cannot be skipped with the back key.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no further frames try to update this page's views.
        valueAnimator?.cancel()
    }
}
