/*
 * Application entry point: it publishes itself as App.instance, opens the preferences, and runs
 * the privacy-gated setup at start when agreement is already recorded. initSdk registers a
 * ScreenMonitor callback that reopens the splash screen on returns from background.
 * onPrivacyAgreed scans installed apps on a worker thread and initialises the analytics and crash
 * SDKs, adding the ad and mon SDKs when a channel is present.
 */
package com.qb.battery

import android.content.Context
import android.content.Intent
import app.battery.util.AdSdkHelper
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.DeviceUtils
import app.lifecycle.SdkApplication
import app.task.TaskIdHolder
import com.main.ScreenMonitor
import com.qb.battery.module.home.ui.SplashActivity
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.commonsdk.UMConfigure
import org.greenrobot.eventbus.EventBus

class App : SdkApplication() {

    private var wentBackground = false

    override fun attachBaseContext(base: Context?) {
        // Assigned before super.attachBaseContext, so anything invoked during attach can already
        // use App.instance.
        instance = this
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        // (Re)opened for this application instance
        BatteryPreferences.preferences = getSharedPreferences("battery_sp", Context.MODE_PRIVATE)
        super.onCreate()
        if (BatteryPreferences.getAgreePrivateFlag()) {
            onPrivacyAgreed()
        }
    }

    override fun initSdk() {
        super.initSdk()
        // 从后台回到前台时展示开屏页（extra_launch_flag），skipSplash 跳过一次
        ScreenMonitor.getInstance().register(object : ScreenMonitor.Callback {
            override fun onForeground() {
                // wentBackground starts false and only onBackground sets it, so the first
                // foreground after launch never opens the splash. Afterwards each return does, as
                // long as agreement is recorded.
                if (!wentBackground || !BatteryPreferences.getAgreePrivateFlag()) return
                if (skipSplash) {
                    skipSplash = false
                } else {
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    startActivity(Intent(this@App, SplashActivity::class.java)
                        .putExtra("extra_launch_flag", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }

            override fun onBackground() {
                wentBackground = true
            }

            override fun onTick() {}
        }, null)
    }

    /**
     * 同意隐私协议后（或启动时已同意）才能做的事：扫描已安装应用，初始化友盟、bugly、广告和锁屏 SDK
     */
    fun onPrivacyAgreed() {
        // The scan runs off the main thread. The sticky post lets subscribers that register later
        // still receive the event.
        Thread {
            AppInfoHelper.scanInstalledApps(this, null)
            // 应用扫描完成事件
            EventBus.getDefault().postSticky(TaskIdHolder(10021))
        }.start()
        // Read from the manifest meta-data; it tags the analytics and crash reports and decides
        // below whether the ad SDKs start.
        val channel = DeviceUtils.getMetaDataString(this, "UMENG_CHANNEL")
        // 友盟
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        // bugly
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        CrashReport.setAppChannel(this, channel)
        // The ad and mon SDKs are initialised only when a channel is present.
        if (!channel.isNullOrEmpty()) {
            AdSdkHelper.initAdSdk(channel)
            AdSdkHelper.initMonSdk(channel)
        }
    }

    companion object {
        lateinit var instance: App

        /**
         * context and appContext both return the application instance, so they need it assigned
         * first, which attachBaseContext does.
         */
        val context: Context get() = instance

        val appContext: Context get() = instance

        var skipSplash = false
    }
}
