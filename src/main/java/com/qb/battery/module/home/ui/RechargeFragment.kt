/*
 * Shows the charging page: a child result fragment fills one container, while battery events
 * redraw the percentage, a fill bar scaled to the level, a time estimate and three charge-stage
 * indicators. Each event goes through updateBatteryInfo, which picks the charging or discharging
 * layout; charging calls updateChargeAnimation, which highlights one stage through setChargeStage
 * and starts a reverse rotation on that stage's circle. The stage flags and the animator are
 * shared by updateChargeAnimation, stopAnimator and resetChargeViews, and stopAnimator clears them
 * together.
 */
package com.qb.battery.module.home.ui

import android.animation.ObjectAnimator
import android.view.View
import com.qb.battery.App
import com.qb.battery.R
import com.qb.battery.module.base.BaseFragment
import com.qb.battery.module.result.ResultFragment
import app.task.BatteryInfoHolder
import app.presenter.CheckPresenter
import app.remote.model.BatteryStatus
import app.view.CheckView
import app.battery.util.BatteryInfo
import app.battery.util.DeviceUtils
import app.battery.util.ResourceHelper
import app.battery.util.RotationAnimHelper
import app.battery.util.TimeFormatter
import kotlinx.android.synthetic.main.fragment_recharge.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RechargeFragment : BaseFragment<CheckView, CheckPresenter>(), CheckView {

    override fun getLayoutId(): Int {
        return R.layout.fragment_recharge
    }

    override fun initView(view: View?) {
        showResultFragment()
    }

    private fun showResultFragment() {
        // Added on an initView call unless one was restored into the container.
        // commitAllowingStateLoss lets the transaction run even after state is saved, in which
        // case it may be lost on restore.
        if (childFragmentManager.findFragmentById(R.id.flBatteryChargeContainer) != null) return
        val resultFragment = ResultFragment.create("", 117, false, false, false)
        childFragmentManager.beginTransaction().add(R.id.flBatteryChargeContainer, resultFragment).commitAllowingStateLoss()
    }

    override fun lazyLoadData() {

    }

    override fun createPresenter(): CheckPresenter {
        return CheckPresenter()
    }

    override fun hideLoading() {

    }

    override fun showLoading() {

    }

    override fun onNetworkError() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatteryEvent(batteryEvent: BatteryInfoHolder) {
        // Events without battery info are ignored, leaving the views as they were.
        val batteryInfo = batteryEvent.batteryInfo ?: return
        updateBatteryInfo(batteryInfo)
    }

    private fun stopAnimator() {
        // Only a running animator is cancelled and dropped with the flags cleared; one that exists
        // but is not running is kept, flags included.
        if (animator?.isRunning == true) {
            animator?.cancel()
            animator = null
            dcChargeActive = false
            cycleChargeActive = false
            trickleChargeActive = false
        }
    }

    /**
     * At most one of these three is true, naming the stage the current rotation was started for.
     */
    private var dcChargeActive = false
    private var cycleChargeActive = false
    private var trickleChargeActive = false
    private var animator: ObjectAnimator? = null
    private fun updateBatteryInfo(batteryInfo: BatteryStatus) {
        val batteryLevel = batteryInfo.level
        tvRechargePower.text = String.format(ResourceHelper.resolve(R.string.main_battery_power_unit_text), batteryInfo.level)

        // Deferred with post, so the width is read on a later pass of the main thread instead of
        // during this event.
        ivRechargeBattery.post {
            // Scale the fill width to the battery level
            val batteryWidth = ivRechargeBattery.width
            val inset = DeviceUtils.getDimenOffset(R.dimen.dp_18)
            val fillableWidth = (batteryWidth - inset)
            // Example: a 300 px image with a 54 px inset leaves 246 px; at level 50 that is 246 /
            // 100f * 50 = 123.0, so the fill becomes 123 px, and level 0 gives 0.
            val fillWidth = (fillableWidth / 100f * batteryLevel).toInt()
            val params = ivRechargePower.layoutParams
            params.width = fillWidth
            ivRechargePower.layoutParams = params
        }

        // Charging is decided by querying BatteryInfo with the app context, not from the event's
        // status, and chooses which hint string and which hour and minute pair are formatted.
        if (BatteryInfo.isCharging(App.appContext)) {
            tvRechargeUseTimeHint.text = ResourceHelper.resolve(R.string.main_power_recharge_text)
            tvRechargeUseTime.text = TimeFormatter.format(BatteryInfo.getChargeHours().toString(), BatteryInfo.getChargeMinutes().toString())

            updateChargeAnimation(batteryLevel)
        } else {
            tvRechargeUseTimeHint.text = ResourceHelper.resolve(R.string.main_power_consumption_text)
            tvRechargeUseTime.text = TimeFormatter.format(BatteryInfo.getHoursLeft().toString(), BatteryInfo.getMinutesLeft().toString())

            resetChargeViews()
        }
    }

    private fun updateChargeAnimation(batteryLevel: Int) {
        val targetView: View
        // Levels below 80 pick stage 0, 80 through 99 stage 1, and 100 or any higher value stage
        // 2; level 85, for example, highlights the cycle stage and rotates ivCycleChargeCircle.
        when {
            batteryLevel < 80 -> {
                setChargeStage(0)
                if (!dcChargeActive) {
                    dcChargeActive = true
                    cycleChargeActive = false
                    trickleChargeActive = false
                }
                targetView = ivDCChargeCircle
            }
            80 <= batteryLevel && 99 >= batteryLevel -> {
                setChargeStage(1)
                if (!cycleChargeActive) {
                    cycleChargeActive = true
                    dcChargeActive = false
                    trickleChargeActive = false
                }
                targetView = ivCycleChargeCircle
            }
            else -> {
                setChargeStage(2)
                if (!trickleChargeActive) {
                    trickleChargeActive = true
                    dcChargeActive = false
                    cycleChargeActive = false
                }
                targetView = ivTrickleChargeCircle
            }
        }

        // One flag is always true after the when, so this block always runs: a running rotation is
        // cancelled, which also clears the flags, and a new one starts on targetView with argument
        // 1000. If the old animator exists but has stopped, it stays and no new rotation starts.
        if (dcChargeActive || cycleChargeActive || trickleChargeActive) {
            stopAnimator()
            if (animator == null) {
                animator = RotationAnimHelper.startReverseRotation(targetView, 1000)
            }
        }
    }

    /**
     * Used when not charging: every stage goes back to the static circle and unselected icon, and
     * a running rotation is cancelled.
     */
    private fun resetChargeViews() {
        ivDCChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
        ivDCCharge.isSelected = false
        ivCycleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
        ivCycleCharge.isSelected = false
        ivTrickleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
        ivTrickleCharge.isSelected = false
        stopAnimator()
    }

    /**
     * Gives exactly one stage the moving circle and selected icon and the other two the static
     * look; values other than 0 to 2 change nothing.
     */
    private fun setChargeStage(stage: Int) {
        when (stage) {
            0 -> {
                ivDCChargeCircle.setImageResource(R.drawable.ic_recharge_move_circle)
                ivDCCharge.isSelected = true
                ivCycleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivCycleCharge.isSelected = false
                ivTrickleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivTrickleCharge.isSelected = false
            }
            1 -> {
                ivDCChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivDCCharge.isSelected = false
                ivCycleChargeCircle.setImageResource(R.drawable.ic_recharge_move_circle)
                ivCycleCharge.isSelected = true
                ivTrickleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivTrickleCharge.isSelected = false
            }
            2 -> {
                ivDCChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivDCCharge.isSelected = false
                ivCycleChargeCircle.setImageResource(R.drawable.ic_recharge_circle)
                ivCycleCharge.isSelected = false
                ivTrickleChargeCircle.setImageResource(R.drawable.ic_recharge_move_circle)
                ivTrickleCharge.isSelected = true
            }
        }
    }
}
