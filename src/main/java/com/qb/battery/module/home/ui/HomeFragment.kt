/*
 * Home screen fragment that shows battery level, temperature, voltage and remaining capacity,
 * memory use and junk size, and sends taps to the feature screens. initView loads the banner and
 * calls registerListeners, which registers batteryReceiver, wires the click targets, runs the
 * three state refreshes and starts the pulse. Battery data arrives as BatteryInfoHolder events and
 * flows into updateBatteryInfo, which resizes the fill and starts or stops the charging halo and
 * dot cycle. Refreshes whose stored result is still fresh schedule a TaskScheduler id, and
 * onStatusEvent reruns the matching refresh when a TaskIdRecord with that id arrives.
 * onDestroyView undoes what registerListeners started, so the order is view creation, then
 * registration, then teardown with the view.
 */
package com.qb.battery.module.home.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.task.BatteryInfoHolder
import app.task.TaskIdHolder
import app.task.TaskIdRecord
import app.activity.CleanManager
import app.remote.model.BatteryStatus
import app.presenter.AppPresenter
import app.view.AppView
import app.battery.util.AdSdkHelper
import app.battery.util.Analytics
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryInfo
import app.battery.util.BatteryPreferences
import app.battery.util.DecimalRounder
import app.battery.util.DeviceUtils
import app.battery.util.LogWriter
import app.battery.util.RandomPicker
import app.battery.util.ResourceHelper
import app.battery.util.StaleChecker
import app.battery.core.util.TaskScheduler
import com.qb.battery.R
import com.qb.battery.module.base.BaseFragment
import com.qb.battery.module.battery.BatteryCoolingAnimActivity
import com.qb.battery.module.battery.BatteryCoolingScanActivity
import com.qb.battery.module.battery.BatteryPowerDetailActivity
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.battery.CheckPowerConsumptionActivity
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.clean.PhoneCleanActivity
import com.qb.battery.module.service.CleanService
import com.qb.battery.receiver.BatteryReceiver
import com.qb.battery.widget.ShadowLayout
import com.qb.battery.widget.VerPicTextView
import kotlin.concurrent.thread
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

class HomeFragment : BaseFragment<AppView, AppPresenter>(),
    AppView, View.OnClickListener {
    /**
     * Halo translation animation, replaced whenever the charging level changes;
     * stopRechargingAnimation nulls it only if it was running at that moment.
     */
    private var haloAnimator: ObjectAnimator? = null
    /**
     * Endless scale pulse on slPowerSaving, started in registerListeners and cancelled in
     * onDestroyView.
     */
    private var pulseAnimator: ObjectAnimator? = null
    /**
     * Last level seen by updateBatteryInfo, 0 until the first event; onClick branches on it with
     * the same threshold of 50 that picks the btnPowerSaving label.
     */
    private var batteryLevel: Int = 0
    /**
     * Byte total built by calculateJunkSize, which only adds to it, so a fresh total needs a reset
     * to 0 first, as the 604 branch of onStatusEvent does.
     */
    private var junkSize: Long = 0


    /**
     * Level at which the halo was last started; it goes back to 0 when charging stops or the view
     * is destroyed, so the next charging update differs from it and restarts the halo.
     */
    private var lastBatteryLevel: Int = 0
    /**
     * Non-null exactly while the dot cycle runs: startRechargingAnimation uses it to avoid a
     * second timer, and setCircleDot checks it to drop ticks queued after a stop.
     */
    private var circleTimer: Timer? = null
    private val batteryReceiver = BatteryReceiver()
    /**
     * Both request codes are matched in onActivityResult to tell which settings screen has
     * returned.
     */
    private val WRITE_SETTINGS_REQUEST_CODE = 1001
    private val USAGE_ACCESS_REQUEST_CODE = 1002

    /**
     * 加载广告
     */
    private fun loadBannerAd() {
        // hostActivity is force-unwrapped, so this needs the fragment attached; initView calls it
        // once the view exists.
        AdSdkHelper.instance.showNativeBanner(hostActivity!!, requireView().findViewById<RelativeLayout>(R.id.rlAd),"l301")
    }

    private fun calculateJunkSize() {
        // The CleanManager reads and the summing run on a new background thread; UI work is posted
        // back through runOnUiThread.
        thread {
            // Cache sizes are added first, then the memory sizes of running apps, on top of
            // whatever junkSize already holds; the size checks only skip the empty loops.
            val mCacheList = CleanManager.getCacheData().mCacheList
            if (mCacheList.size > 0) {
                for (appInfo in mCacheList) {
                    junkSize += appInfo.cacheSize
                }
            }
            val mAppList = CleanManager.getRunningAppData().mAppList
            LogWriter.log("垃圾文件大小1：${AppInfoHelper.formatFileSize(junkSize)}")
            if (mAppList.size > 0) {
                for (appInfo in mAppList) {
                    junkSize += appInfo.memorySize
                }
            }
            LogWriter.log("垃圾文件大小2：${AppInfoHelper.formatFileSize(junkSize)}")
            // Nothing is shown or stored if the fragment has no host by then; otherwise the label
            // is redrawn and the total is saved to waitPhoneCleanSize, which the cleaned-state
            // branch of updateCleanState later displays.
            hostActivity?.runOnUiThread {
                updateCleanState()

                BatteryPreferences.instance.waitPhoneCleanSize = junkSize

                CleanService.start(hostActivity!!)
            }
        }
    }

    /**
     * 显示电池信息
     */
    private fun updateBatteryInfo(info: BatteryStatus) {
        batteryLevel = info.level
        requireView().findViewById<TextView>(R.id.tvBatteryPower)
            .text =
            String.format(ResourceHelper.resolve(R.string.main_battery_power_unit_text), batteryLevel)
        // Above 20 the green drawables are used and at 20 or below the default ones, so 21 gives
        // green and 20 does not.
        if (batteryLevel > 20) {
            requireView().findViewById<ImageView>(R.id.ivBatteryContentTop)
                .setImageResource(R.drawable.ic_main_battery_content_top_green)
            requireView().findViewById<ImageView>(R.id.ivBatteryBottom)
                .setImageResource(R.drawable.ic_main_battery_bottom_green)
            requireView().findViewById<ImageView>(R.id.ivBatteryContent)
                .setBackgroundResource(R.drawable.ic_main_battery_content_green)
        } else {
            requireView().findViewById<ImageView>(R.id.ivBatteryContentTop)
                .setImageResource(R.drawable.ic_main_battery_content_top)
            requireView().findViewById<ImageView>(R.id.ivBatteryBottom)
                .setImageResource(R.drawable.ic_main_battery_bottom)
            requireView().findViewById<ImageView>(R.id.ivBatteryContent)
                .setBackgroundResource(R.drawable.ic_main_battery_content)
        }

        //电池电量大于50检查耗电
        if (batteryLevel > 50) {
            requireView().findViewById<TextView>(R.id.btnPowerSaving)
                .text =
                ResourceHelper.resolve(R.string.main_check_power_consumption_text)
        } else {
            // The label and onClick both test batteryLevel > 50, so the text names the screen a
            // tap will open.
            requireView().findViewById<TextView>(R.id.btnPowerSaving)
                .text = ResourceHelper.resolve(R.string.main_save_power_text)
        }
        val rawTemperature = info.temperature
        // 将原始温度值转换为摄氏度
        val convertedTemperature = DecimalRounder.roundToOneDecimal((rawTemperature / 10.0))
        val batteryCapacity = BatteryInfo.getBatteryCapacity(hostActivity!!)
        // The level becomes a two-decimal fraction and scales the reported capacity: 57 gives
        // 0.57, and with a capacity of 4000 the remaining value is 2280 after toInt truncation.
        val currentElectricQuantity =
            DecimalRounder.roundToTwoDecimals(
                (info.level / 100f).toString()
            )
        val remainingCapacity =
            (batteryCapacity * currentElectricQuantity).toInt()
        // Charging resizes the fill and runs the halo and dot animations; otherwise the animations
        // stop, lastBatteryLevel returns to 0 so the next charge restarts the halo, the halo is
        // hidden, and only the fill is resized.
        if (BatteryInfo.isChargingStatus(info.status)) {
            updateBatteryLevelView(true, batteryLevel)
        } else {
            stopRechargingAnimation()
            lastBatteryLevel = 0
            requireView().findViewById<ImageView>(R.id.ivRechargingHalo).visibility =View.GONE
            updateBatteryLevelView(false, batteryLevel)
        }
        //电池温度
        BatteryInfo.saveTemperature(convertedTemperature)
        requireView().findViewById<TextView>(R.id.tvTemperature)
            .text = String.format(
            ResourceHelper.resolve(R.string.main_battery_temperature_unit_text),
            BatteryInfo.getBatteryTemperature()
        )
        //当前电压
        requireView().findViewById<TextView>(R.id.tvCurrentVoltage)
            .text = String.format(
            ResourceHelper.resolve(R.string.main_battery_voltage_unit_text),
            DecimalRounder.roundToOneDecimal(info.voltage / 1000.0)
        )
        //当前电量
        requireView().findViewById<TextView>(R.id.tvCurrentElectricQuantity)
            .text =
            String.format(
                ResourceHelper.resolve(R.string.main_battery_electric_quantity_unit_text),
                remainingCapacity
            )
    }

    /**
     *  检测手机耗电
     */
    private fun openPowerSavingScan() {
        Analytics.onEvent("home_saving_click")
        val intent: Intent = BatteryScanActivity.createIntent(hostActivity, 2)
        startActivity(intent)
    }

    /**
     * 注册监听
     */
    private fun registerListeners() {
        Analytics.onEvent("home_page")
        //充电监听
        val filter = IntentFilter()
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryReceiver gets the last battery
        // state as soon as it is registered.
        filter.priority = Int.MAX_VALUE
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        // Unregistered in onDestroyView; each new view registers it again here.
        hostActivity?.registerReceiver(batteryReceiver, filter)


        requireView().findViewById<VerPicTextView>(R.id.tvPhoneBoost).setOnClickListener(this)
        requireView().findViewById<VerPicTextView>(R.id.tvPhoneClean).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnPowerSaving).setOnClickListener(this)
        requireView().findViewById<VerPicTextView>(R.id.tvBatteryCooling)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBatteryContentWhite)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvExamination).setOnClickListener(this)
        // Each of these three refreshes either shows a current result or schedules a TaskScheduler
        // id to fire when the stored result expires.
        updateMemoryUsage()
        updatePowerSavingState()
        refreshTemperatureTimer()
        startPulseAnimation()
    }

    /**
     * 省电应用数量状态
     */
    private fun updatePowerSavingState() {
        if (StaleChecker.isPowerSavingExpired()) {
            // When the stored result has expired, a new count is picked by RandomPicker from the
            // number of user apps and stored in savePowerAppNum; nothing on this screen displays
            // it here.
            val totalCount = AppInfoHelper.countUserApps(hostActivity!!)

            BatteryPreferences.instance.savePowerAppNum =
                RandomPicker.instance.randomCount(totalCount)
        } else {
            // 计算剩余时间后再次触发
            val validityMs = TaskScheduler.validityPeriod()
            // Elapsed time is now minus the stored timestamp, and the delay is
            // TaskScheduler.validityPeriod() minus that. For example, 600000 and 200000 elapsed give
            // 400000.
            val elapsedMs =
                System.currentTimeMillis() - BatteryPreferences.instance.cleanTimeBattery
            val remainingMs = validityMs - elapsedMs

            // A TaskIdRecord with id 600 makes onStatusEvent call this method again, which then
            // takes the expired branch or reschedules.
            TaskScheduler.schedule(600, remainingMs)
        }
    }

    /**
     * 手机加速
     */
    private fun updateMemoryUsage() {
        if (StaleChecker.isPhoneBoostExpired()) {
            //手机总内存
            val totalMemory = AppInfoHelper.getTotalMemory(hostActivity!!)
            //当前已用
            val usedMemory = AppInfoHelper.getMemoryInUse(hostActivity!!).toFloat()
            //占用百分比
            val percentage = (usedMemory / totalMemory.toFloat()) * 100
            // The share is truncated to a whole percent: 3 GB used of 8 GB gives 37.5 and then 37,
            // shown as "内存占用37%" with the highlight from index 4, just after the four-character
            // prefix, to the end.
            val boostPercent = percentage.toInt()
            val boostText =
                "内存占用${boostPercent}%"
            //记录当前内存的占用
            BatteryPreferences.instance.savePhoneBoostPercent = boostPercent

            requireView().findViewById<VerPicTextView>(R.id.tvPhoneBoost).setHighlightText(
                boostText,
                4,
                boostText.length,
                ContextCompat.getColor(hostActivity!!, R.color.color_ff2929)
            )
        } else {
            // 计算剩余时间后再次触发
            val validityMs = TaskScheduler.validityPeriod()
            val elapsedMs =
                System.currentTimeMillis() - BatteryPreferences.instance.phoneBoostTime
            val remainingMs = validityMs - elapsedMs

            //602的ID是已经加速
            TaskScheduler.schedule(602, remainingMs)

            //优化后的占用
            val sPercent =
                (BatteryPreferences.instance.savePhoneBoostPercent - BatteryPreferences.instance.phoneBoostUpPercent).toString() + "%"
            val sText =
                "内存占用${sPercent}"
            requireView().findViewById<VerPicTextView>(R.id.tvPhoneBoost).setHighlightText(
                sText,
                4,
                sPercent.length + 4,
                ContextCompat.getColor(hostActivity!!, R.color.color_00c459)
            )
        }

    }

    /**
     * 手机清理
     */
    private fun updateCleanState() {
        // While expired, the current junkSize is shown with the size at the start highlighted red;
        // otherwise the stored waitPhoneCleanSize follows "已清理", whose three characters are why
        // the green highlight starts at 3.
        if (StaleChecker.isPhoneCleanExpired()) {
            val sJunkSize =
                AppInfoHelper.formatFileSize(junkSize)
            val showText = sJunkSize + "待清理"
            requireView().findViewById<VerPicTextView>(R.id.tvPhoneClean).setHighlightText(
                showText, 0, sJunkSize.length,
                ContextCompat.getColor(hostActivity!!, R.color.color_ff2929)
            )
        } else {
            // 计算剩余时间后再次触发
            val validityMs = TaskScheduler.validityPeriod()
            val elapsedMs = System.currentTimeMillis() - BatteryPreferences.instance.phoneCleanTime
            val remainingMs = validityMs - elapsedMs

            //604的ID是已经清理
            TaskScheduler.schedule(604, remainingMs)

            val sJunkSize =
                AppInfoHelper.formatFileSize(BatteryPreferences.instance.waitPhoneCleanSize)
            val showText = "已清理$sJunkSize"

            requireView().findViewById<VerPicTextView>(R.id.tvPhoneClean).setHighlightText(
                showText, 3, showText.length,
                ContextCompat.getColor(hostActivity!!, R.color.color_00c459)
            )
        }
    }

    /**
     * 电池降温
     */
    private fun refreshTemperatureTimer() {
        // This only reschedules while cooling is fresh; when it has expired nothing happens here,
        // and the temperature label is rewritten by the 601 branch of onStatusEvent after this
        // call.
        if (!StaleChecker.isBatteryCoolingExpired()) {
            // 计算剩余时间后再次触发
            val validityMs = TaskScheduler.validityPeriod()
            val elapsedMs =
                System.currentTimeMillis() - BatteryPreferences.instance.batteryCoolingTime
            val remainingMs = validityMs - elapsedMs

            //601的ID是已经降温
            TaskScheduler.schedule(601, remainingMs)
        }
    }


    /**
     * 检测耗电
     */
    private fun openPowerConsumptionCheck() {
        // WRITE_SETTINGS needs a user grant from API 23 on, and Settings.System.canWrite exists
        // only there; below that the check screen opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(hostActivity)) {
                val intent =
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data =
                    Uri.parse("package:" + AppInfoHelper.getSelfPackageName(hostActivity!!))
                // The grant screen is opened for this package, and onActivityResult checks
                // canWrite again before opening the check screen.
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE)
            } else {
                startActivity(Intent(hostActivity, CheckPowerConsumptionActivity::class.java))
            }
        } else {
            startActivity(Intent(hostActivity, CheckPowerConsumptionActivity::class.java))
        }
    }

    /**
     * 电池历史统计
     */
    private fun openBatteryDetailOrRequestUsage() {
        // The detail screen opens when isUsageAccessGrantedOrUnavailable is true. Otherwise usage
        // access settings open, and the same check is repeated on return.
        if (DeviceUtils.isUsageAccessGrantedOrUnavailable(hostActivity!!)) {
            startActivity(Intent(hostActivity, BatteryPowerDetailActivity::class.java))
        } else {
            startActivityForResult(
                Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS),
                USAGE_ACCESS_REQUEST_CODE
            )
        }
    }

    private fun updateBatteryLevelView(isChargingStatus: Boolean, batteryLevel: Int) {
        // post defers the work until after layout, so ivBatteryContentWhite.height is measured.
        // For example, height 300 px and marginTop 21 px give 2.79 per percent, and 57% gives 159.
        requireView().findViewById<ImageView>(R.id.ivBatteryContentWhite).post {
            val ivBatteryContentWhite = requireView().findViewById<ImageView>(R.id.ivBatteryContentWhite)
            val ivBatteryContentWhiteHeight = ivBatteryContentWhite.height
            // 打印不同设备上的高度
            LogWriter.log("高度：${ivBatteryContentWhiteHeight}")

            // 计算 ivBatteryContent 的新高度
            val marginTop =
                DeviceUtils.getDimenOffset(R.dimen.dp_21)
            val heightPerPercent = (ivBatteryContentWhiteHeight - marginTop) / 100f // 动态计算每1%对应的高度
            val newHeight = (heightPerPercent * batteryLevel).toInt() // 根据电量动态调整高度

            val ivBatteryContent = requireView().findViewById<ImageView>(R.id.ivBatteryContent)
            // 更新布局参数
            val params = ivBatteryContent.layoutParams
            // Assigning layoutParams back makes the view lay itself out again with the new height.
            params.height = newHeight
            ivBatteryContent.layoutParams = params

            // The halo is shown and animated only while charging; the non-charging path of
            // updateBatteryInfo hides it again.
            if (isChargingStatus) {
                val ivRechargingHalo = requireView().findViewById<ImageView>(R.id.ivRechargingHalo)

                ivRechargingHalo.visibility = View.VISIBLE
                startRechargingAnimation(newHeight.toFloat(), batteryLevel)
            }
        }
    }

    // 封装设置圆点资源的方法
    private fun setCircleDot(index: Int, drawableResId: Int) {
        // Timer ticks run on the timer thread, so the drawable change is posted to the UI thread.
        hostActivity?.runOnUiThread {
            if (circleTimer == null) return@runOnUiThread // stopped meanwhile: the dots stay reset
            val circleDot =
                requireView().findViewById<ConstraintLayout>(R.id.llRechargingCircle).getChildAt(
                    index
                ) as ImageView
            circleDot.setImageResource(drawableResId)
        }
    }

    private fun startHaloAnimation(newHeight: Float) {
        // The halo moves up from its rest position by the fill height once per second, repeating:
        // a fill of 159 px sweeps from 0 to -159.
        haloAnimator = ObjectAnimator.ofFloat(
            requireView().findViewById<ImageView>(R.id.ivRechargingHalo),
            "translationY",
            0f,
            -newHeight
        )
        haloAnimator?.duration = 1000 // 1秒
        haloAnimator?.repeatCount = ObjectAnimator.INFINITE
        haloAnimator?.start()
    }

    // 添加方法以启动脉冲动画
    private fun startPulseAnimation() {
        // Each 500 ms cycle grows from 0.9, holds at 1.0 and shrinks back to 0.9, so every repeat
        // starts at the scale the last one ended on and there is no jump.
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.0f, 1.0f, 0.9f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.0f, 1.0f, 0.9f)
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            requireView().findViewById<ShadowLayout>(R.id.slPowerSaving),
            scaleX,
            scaleY
        )
        pulseAnimator?.repeatCount = ObjectAnimator.INFINITE
        pulseAnimator?.duration = 500 // 0.5秒
        pulseAnimator?.start()
    }

    // 开始充电动画
    private fun startRechargingAnimation(newHeight: Float, batteryLevel: Int) {
        //光圈移动效果
        updateHalo(newHeight, batteryLevel)

        // updateHalo runs before this guard, so a level change still restarts the halo while the
        // dots are already cycling.
        if (circleTimer != null) return // 防止重复启动

        // 当前点亮的圆点索引及上一个索引
        var count = 0
        // Trace: the first tick darkens child size - 1 and lights 0, later ticks darken lastCount
        // and light count up to 3, then count wraps to 0 and lastCount to -1, so the next tick
        // darkens size - 1 and lights 0 again.
        var lastCount = count - 1

        val llRechargingCircle = requireView().findViewById<ConstraintLayout>(R.id.llRechargingCircle)
        val size = llRechargingCircle.childCount // 获取子元素数量

        circleTimer = Timer()
        // The first tick runs at once and then every 500 ms; count and lastCount are captured by
        // the task and change only on the timer thread.
        circleTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (lastCount >= 0) {
                    setCircleDot(lastCount, R.drawable.ic_main_recharging_dark)
                }
                if (count == 0) {
                    setCircleDot(size - 1, R.drawable.ic_main_recharging_dark)
                }
                setCircleDot(count, R.drawable.ic_main_recharging_light)
                // 更新索引
                count++
                lastCount++
                if (count > 3) {
                    count = 0
                    lastCount = count - 1
                }
            }
        }, 0, 500) // 每500毫秒更新一次
    }

    // 停止充电动画
    private fun stopRechargingAnimation() {
        if (haloAnimator != null) {
            if (haloAnimator!!.isRunning) {
                haloAnimator?.cancel()// 停止动画
                haloAnimator = null // 释放引用
            }
        }
        // Nulling the timer lets setCircleDot drop ticks already posted and lets a later start
        // create a new timer.
        circleTimer?.cancel() // 停止定时器
        circleTimer = null

        // 重置小圆点
        val size =
            requireView().findViewById<ConstraintLayout>(R.id.llRechargingCircle).childCount // 获取子元素数量

        // All dots go back to the dark drawable, whatever index the cycle had reached.
        for (i in 0 until size) {
            val circleDot =
                requireView().findViewById<ConstraintLayout>(R.id.llRechargingCircle).getChildAt(i) as ImageView
            circleDot.setImageResource(R.drawable.ic_main_recharging_dark) // 恢复到原始灰色圆点
        }
    }


    private fun updateHalo(newHeight: Float, batteryLevel: Int) {
        // 检查当前电池电量是否发生变化
        if (lastBatteryLevel != batteryLevel) {
            //正在动
            if (haloAnimator != null) {
                if (haloAnimator!!.isRunning) {
                    haloAnimator?.cancel()
                }
            }
            startHaloAnimation(newHeight) // 重新启动光圈动画
        }
        lastBatteryLevel = batteryLevel // 更新当前电池电量
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    /*
   数据加载
  */
    override fun onLoadData() {
    }

    override fun initView(view: View?) {
        loadBannerAd()
        // registerListeners uses requireView, so it runs here, after the view exists.
        registerListeners()
    }

    override fun createPresenter(): AppPresenter {
        return AppPresenter()
    }

    /**
     * 应用扫描完成事件
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN,
        sticky = true
    )
    /**
     * Being sticky, the most recent TaskIdHolder is also delivered when this subscriber registers;
     * only id 10021 starts the junk calculation.
     */
    fun onAppListEvent(appListEvent: TaskIdHolder) {
        if (appListEvent.taskId == 10021) {
            //扫描完之后计算垃圾文件大小
            calculateJunkSize()
        }
    }

    /**
     * 电池赋值
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatteryEvent(batteryEvent: BatteryInfoHolder) {
        // An event without battery info is ignored.
        val batteryInfo = batteryEvent.batteryInfo
        batteryInfo?.let {
            updateBatteryInfo(it)
        }
    }

    /**
     * 更新UI
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStatusEvent(et: TaskIdRecord) {
        // Each known id reruns its own refresh; unmatched ids change nothing on screen.
        if (et.taskId == 600) {
            updatePowerSavingState()
        } else if (et.taskId == 602) {
            //手机加速
            updateMemoryUsage()
        } else if (et.taskId == 604) {//手机清理
            // An expired clean result needs a fresh sum, so junkSize is reset before
            // calculateJunkSize adds to it; the label updates when that background sum finishes.
            if (StaleChecker.isPhoneCleanExpired()) {
                //重新获取app垃圾大小
                junkSize = 0
                calculateJunkSize()
            } else {
                //已经清理
                updateCleanState()
            }
        } else if (et.taskId == 601) {
            //电池降温重新检测
            refreshTemperatureTimer()
            requireView().findViewById<TextView>(R.id.tvTemperature)
                .text = String.format(
                ResourceHelper.resolve(R.string.main_battery_temperature_unit_text),
                BatteryInfo.getBatteryTemperature()
            )
        }
        //启动清理服务
        CleanService.start(hostActivity!!)
    }

    override fun onHidden() {
    }

    override fun onVisible() {
    }

    override fun lazyLoadData() {
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not consulted; the target opens only if the permission check passes again
        // after return.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(
                    hostActivity
                )
            ) {
                startActivity(Intent(hostActivity, CheckPowerConsumptionActivity::class.java))
            }
        } else if (requestCode == USAGE_ACCESS_REQUEST_CODE) {
            if (DeviceUtils.isUsageAccessGrantedOrUnavailable(hostActivity!!)) {
                startActivity(Intent(hostActivity, BatteryPowerDetailActivity::class.java))
            }
        }
    }

    override fun onDestroyView() {
        // What registerListeners started is stopped with the view; the next view starts it again.
        hostActivity?.unregisterReceiver(batteryReceiver)
        // stopRechargingAnimation reads llRechargingCircle through requireView, so it is called
        // here while the fragment still has its view.
        stopRechargingAnimation()
        lastBatteryLevel = 0
        pulseAnimator?.cancel()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvPhoneBoost -> {
                Analytics.onEvent("home_speed_click")
                startActivity(Intent(hostActivity, PhoneBoostActivity::class.java))
            }

            R.id.tvPhoneClean -> {
                Analytics.onEvent("home_clean_click")
                startActivity(Intent(hostActivity, PhoneCleanActivity::class.java))
            }

            R.id.btnPowerSaving -> {
                //省电
                if (batteryLevel > 50) {
                    //检测手机耗电
                    openPowerConsumptionCheck()
                } else {
                    //batteryLevel <= 50 省电扫描
                    openPowerSavingScan()
                }
            }

            // An expired cooling result opens the scan screen; a fresh one opens the animation
            // screen with result_fg_need_show_value set to false.
            R.id.tvBatteryCooling -> {
                Analytics.onEvent("home_battery_cooling_click")
                if (StaleChecker.isBatteryCoolingExpired()) {
                    startActivity(Intent(hostActivity, BatteryCoolingScanActivity::class.java))
                } else {
                    val intent = Intent(hostActivity, BatteryCoolingAnimActivity::class.java)
                    intent.putExtra("result_fg_need_show_value", false)
                    startActivity(intent)
                }
            }

            R.id.ivBatteryContentWhite -> {
                //检测电池历史使用
                openBatteryDetailOrRequestUsage()
            }

            R.id.tvExamination -> {
                //电池检测
                Analytics.onEvent("home_battery_check_click")
                // Same scan screen as openPowerSavingScan, but created with 3 instead of 2 and
                // with a different analytics event.
                val intent: Intent = BatteryScanActivity.createIntent(hostActivity, 3)
                startActivity(intent)
            }
        }
    }

}
