/*
 * Runs the launch sequence: privacy consent, account sign-in, device and config reporting, a
 * splash ad, then the route on to MainActivity or a live wallpaper chooser. initData either waits
 * on the privacy dialog or starts checkLogin, reportDeviceInfo and loadSplashAds. The ad load is
 * held back until guest registration settles when the launch flag is set and no passport id is
 * stored. Two ad positions load in parallel, and showSplashAd waits for both answers, showing the
 * first to arrive and falling back to the other. Each route out passes through decideNextStep,
 * which reads remote module switches and vendor checks to choose between finishToMain and
 * scheduleSplashEnd.
 */
package com.qb.battery.module.home.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.collection.ArrayMap
import com.qb.adsdk.AdLoader
import com.qb.adsdk.AdSdk
import app.ads.ActionCallback
import app.ads.SplashAdListener
import app.config.IntentKeys
import app.remote.model.AdConfigEntity
import app.remote.model.UpdateInfo
import app.presenter.ParamsPresenter
import app.view.ParamsView
import app.ui.showToast
import app.battery.util.AdSdkHelper
import app.common.battery.util.AdSwitch
import app.battery.util.Analytics
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.DeviceUtils
import app.battery.util.JsonUtils
import app.common.battery.util.PrivacyHelper
import app.wallpaper.PermissionUtils
import com.qb.adsdk.callback.AdLoadListener
import com.qb.adsdk.callback.AdSplashResponse
import com.qb.battery.App
import com.qb.battery.R
import com.qb.battery.module.base.BaseActivity
import com.qb.mon.MonSDK
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/**
 * 启动页
 */
class SplashActivity : BaseActivity<ParamsView, ParamsPresenter>(), ParamsView {

    private val handler = Handler(Looper.getMainLooper())
    private var paused = false // 锁屏、按下Home键置为true
    private var needDelayedJump = false // 未完成登陆时，登录后需延后1秒加载广告
    /**
     * Read from the extra_launch_flag extra. It selects the o103/o104 pair over o101/o102 and may
     * hold back the ad load for guest registration. It also makes scheduleSplashEnd only finish
     * this activity.
     */
    private var fromLauncher = false
    private var retried = false // 是否已切换到第二个开屏广告
    private var adLoaded = false // 是否已有开屏广告加载成功
    private var privacyAgreed = false // 启动时判断是否已同意了隐私协议
    private var wallpaperRequested = false // 已打开壁纸设置，返回时进入主页
    /**
     * Filled in callback order, not position order, so index 0 is whichever load answered first; a
     * failed load adds null so the size still reaches 2.
     */
    private var adResponses: MutableList<AdSplashResponse?> = mutableListOf()
    private val splashTimeout = 5000

    /**
     * checkLogin runs before needDelayedJump is set. A stored passport id therefore leads
     * signInWithUid straight to fetchParamMap, and only a guest result arriving after the flag is
     * set schedules the delayed ad load.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fromLauncher = intent.getBooleanExtra("extra_launch_flag", false)
        val pref = BatteryPreferences.instance
        privacyAgreed = pref.getAgreePrivateFlag()
        // Until consent is given nothing else starts here; the dialog's onComplete runs the same
        // sign-in, report and ad steps.
        if (!privacyAgreed) {
            showPrivacyDialog()
            return
        }
        Analytics.onEvent("start_page")
        checkLogin()
        reportDeviceInfo()
        if (fromLauncher) {
            // With no passport id, ads wait for the guest registration result. signInWithUid then
            // loads them 1000 ms later, or showError at once if the registration fails.
            if (TextUtils.isEmpty(pref.getPassportId())) {
                needDelayedJump = true // 需要等待注册，默认延后1秒跳转
            } else {
                loadSplashAds()
            }
        } else {
            loadSplashAds()
        }
    }

    override fun initData() {

    }

    override fun initObserver() {

    }

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun beforeCreate() {
        super.beforeCreate()
        // requestWindowFeature has to run before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            // From API 28, SHORT_EDGES lets the window draw into a display cutout on the short
            // edges, matching the fullscreen flag.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp

            // 布局延伸到状态栏下方
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun loadData() {

    }

    override fun createPresenter(): ParamsPresenter = ParamsPresenter()

    override fun showGuestAccount(data: UpdateInfo) {
        val pref = BatteryPreferences.instance
        // The uid, token and creation time are stored before sign-in, so a later launch finds the
        // passport id in checkLogin and skips guest registration.
        pref.setPassportId(data.getUid())
        pref.setToken(data.getToken())
        pref.setCreateUserTime(data.getCreateTime())
        signInWithUid(data.getUid())
    }

    override fun showParams(data: Map<String, String>) {
        // The same JSON string goes to preferences and to IntentKeys.ConfigStore.
        val params = JsonUtils.toJson(data)
        BatteryPreferences.instance.setAppConfig(params)
        IntentKeys.ConfigStore.save(params)
    }

    override fun showResult(data: AdConfigEntity) {
        BatteryPreferences.instance.setAdConfig(JsonUtils.toJson(data))
    }

    override fun showError(msg: String?) {
        msg?.let { showToast(it) }
        // The guest registration failed: the ads waiting for it load without the account.
        if (needDelayedJump) loadSplashAds()
    }

    override fun onPause() {
        super.onPause()
        // Besides lock and Home, opening the wallpaper chooser also pauses this screen, which is
        // how onResume later moves the flow on.
        paused = true
    }

    override fun onResume() {
        super.onResume()
        if (paused) {
            // While paused, onAdDismiss does not advance, and the wallpaper request keeps this
            // screen open, so on return the flow moves on here. This only happens if some ad
            // loaded or the wallpaper request was made.
            if (adLoaded || wallpaperRequested) {
                decideNextStep(false)
            }
        }
        paused = false
    }


    /**
     * @param uid 用户id
     */
    private fun signInWithUid(uid: String) {
        AdSdk.getInstance().userId = uid
        MobclickAgent.onProfileSignIn(uid)
        // With needDelayedJump set, fetchParamMap is skipped and the ads load 1000 ms after the
        // guest result. Otherwise fetchParamMap runs, and the ad load is left to initData or the
        // privacy callback.
        if (needDelayedJump) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    loadSplashAds()
                }
            }, 1000)
        } else {
            fetchParamMap()
        }
    }

    /**
     * 设备信息上传
     */
    private fun reportDeviceInfo() {
        // Each launch that gets past consent submits these values once through the presenter.
        val addMap = ArrayMap<String, Any?>()
        addMap["channel"] = DeviceUtils.getMetaDataString(App.instance, "UMENG_CHANNEL")
        addMap["version"] = "1.0.0"
        addMap["sdkVersion"] = AdSdk.getInstance().sdkVersion
        addMap["deviceId"] = DeviceUtils.getDeviceId(App.instance)
        addMap["appId"] = "YOUR_APP_ID"
        mPresenter?.submitParams(addMap)
    }

    private fun fetchParamMap() {
        mPresenter?.fetchParamMap()
    }

    /**
     * Splash广告
     */
    private fun loadSplashAds() {
        // Example: with consent from an earlier launch, the launch flag gives o103 and o104 and no
        // flag gives o101 and o102. The field is not refreshed after the dialog, so the launch
        // where consent is given uses o105 and o106.
        val splashList: MutableList<String> = ArrayList()
        // 加载开机广告
        if (!privacyAgreed) { // 未同意隐私协议
            splashList.add("o105")
            splashList.add("o106")
        } else { // 已同意
            if (fromLauncher) {
                splashList.add("o103")
                splashList.add("o104")
            } else {
                splashList.add("o101")
                splashList.add("o102")
            }
        }
        // The switch is checked only after the pair is picked; when it is off, no load starts and
        // the flow moves straight on.
        if (!AdSwitch.splashSwitch.isEnabled) {
            decideNextStep(false)
            return
        }
        adResponses = mutableListOf()
        // Both loads start at once; each callback, success or error, adds one entry and calls
        // showSplashAd.
        for (posId in splashList) {
            AdLoader.loadAd(
                this,
                posId,
                splashTimeout,
                object : AdLoadListener<AdSplashResponse?> {
                    override fun onLoaded(adResponse: AdSplashResponse?) {
                        adLoaded = true
                        adResponses.add(adResponse)
                        showSplashAd()
                    }

                    override fun onError(posId: String, errorCode: Int, errorMsg: String) {
                        adResponses.add(null)
                        showSplashAd()
                    }
                })
        }
    }

    /**
     * 根据渠道设定是否显示壁纸设置
     *
     * @param delayTime 延迟时长（毫秒）
     */
    private fun checkBzmkSwitch(delayTime: Int) {
        // Any value other than "1", including an empty one, sends the user straight to
        // MainActivity.
        val flag = AppInfoHelper.getConfigValue("moduleSwitch", "bzmk")
        if (!TextUtils.isEmpty(flag)) {
            if ("1" == flag) {
                dispatchVendorSwitch(delayTime)
            } else {
                finishToMain()
            }
        } else {
            finishToMain()
        }
    }

    /** 根据不同的厂商设置具体的渠道开关 */
    private fun dispatchVendorSwitch(delayTime: Int) {
        // Huawei, Xiaomi, Oppo and Vivo devices also need their own vendor switch at "1"; any
        // other device goes on to scheduleSplashEnd with no vendor check.
        if (DeviceUtils.isHuawei()) {
            checkModuleSwitch("huawei_bzmk", delayTime)
        } else if (DeviceUtils.isXiaomi()) {
            checkModuleSwitch("xiaomi_bzmk", delayTime)
        } else if (DeviceUtils.isOppo()) {
            checkModuleSwitch("oppo_bzmk", delayTime)
        } else if (DeviceUtils.isVivo()) {
            checkModuleSwitch("vivo_bzmk", delayTime)
        } else {
            scheduleSplashEnd(delayTime)
        }
    }

    private fun checkModuleSwitch(key: String, delayTime: Int) {
        val isShow = AppInfoHelper.getConfigValue("moduleSwitch", key)
        if (!TextUtils.isEmpty(isShow) && "1" == isShow) {
            scheduleSplashEnd(delayTime)
        } else {
            finishToMain()
        }
    }

    private fun scheduleSplashEnd(delayTime: Int) {
        // After delayTime with the launch flag set, this only finishes the activity and starts
        // nothing. Otherwise it either goes to MainActivity or opens the live wallpaper chooser,
        // which is guarded by isShowWallpaperSetting.
        handler.postDelayed(object : Runnable {
            override fun run() {
                var needFinish = true
                if (!fromLauncher) {
                    val pref = BatteryPreferences.instance
                    if (pref.isShowWallpaperSetting) { // 已经显示过了
                        startMainActivity()
                        finish()
                    } else {
                        val result = PermissionUtils.openLiveWallpaperChooser(
                            this@SplashActivity, 3
                        )
                        // On success the preference is set at once, so when onResume calls
                        // decideNextStep it finds the setting shown and goes to finishToMain.
                        if (result) {
                            MonSDK.setAppUsingReason("wallpaper")
                            App.skipSplash = true
                            pref.isShowWallpaperSetting = true
                            wallpaperRequested = true
                            // The activity stays open while the wallpaper request is in progress,
                            // and onResume moves on. The flag keeps it from being offered again.
                            needFinish = false
                        } else {
                            startMainActivity()
                            finish()
                        }
                    }
                }
                if (needFinish) {
                    finish()
                }
            }
        }, delayTime.toLong())
    }

    /**
     * 展示隐私协议弹窗并处理相关逻辑
     */
    private fun showPrivacyDialog() {
        // needDelayedJump stays false on this path, so loadSplashAds below starts at once even
        // while guest registration may still be pending.
        PrivacyHelper.show(this, object : ActionCallback {
            override fun onComplete() {
                val pref = BatteryPreferences.instance
                pref.setAgreePrivateFlag(true)
                App.instance.onPrivacyAgreed()
                Analytics.onEvent("start_page")
                Analytics.onEvent("recommand_private_argee_click")
                checkLogin()
                reportDeviceInfo()
                loadSplashAds()
            }
        })
    }

    /**
     * 展示开屏广告
     */
    private fun showSplashAd() {
        if (isFinishing || isDestroyed) return
        // Runs once per load callback and again from showAdOrSkip; it acts only once both answers
        // are in, so the first callback stops here.
        if (this.adResponses == null || this.adResponses.size != 2) return
        if (findViewById<FrameLayout>(R.id.adContainer) == null) return
        // Example: the first load errors and the second succeeds, giving [null, response]. Index 0
        // is null, so showAdOrSkip sets retried and this shows index 1.
        val adResponse = adResponses[if (retried) 1 else 0]
        if (adResponse != null) {
            adResponse.show(
                findViewById<FrameLayout>(R.id.adContainer),
                object : SplashAdListener() {
                    override fun onAdDismiss() {
                        super.onAdDismiss()
                        if (!paused) { // 未锁屏或Home键回到主界面
                            decideNextStep(false)
                        }
                    }

                    override fun onAdShow() {
                        super.onAdShow()
                        val container = findViewById<FrameLayout>(R.id.adContainer)
                        if (container.alpha != 1.0f) {
                            findViewById<FrameLayout>(R.id.adContainer).animate()
                                .alpha(1.0f).start()
                        }
                    }

                    override fun onAdShowError(errorCode: Int, errorMsg: String?) {
                        super.onAdShowError(errorCode, errorMsg)
                        // A show failure counts the same as a missing ad: the other response is
                        // tried once, then the flow moves on.
                        showAdOrSkip()
                    }
                })
        } else {
            showAdOrSkip()
        }
    }

    /**
     * 如果未重新加载广告，则加载；否则，跳过广告，进入后续处理逻辑
     */
    private fun showAdOrSkip() {
        // retried limits the fallback to one try: the second failure ends at decideNextStep
        // instead of calling showSplashAd again.
        if (!retried) {
            retried = true
            showSplashAd()
        } else {
            decideNextStep(false)
        }
    }

    /** 通过处理壁纸显示逻辑进入到具体的壁纸设置屏幕 */
    private fun decideNextStep(delay: Boolean) {
        var delayTime = 0
        if (delay) { // 延后时间
            // Every caller passes false, so the delay is 0.
            delayTime = 500
        }
        val pref = BatteryPreferences.instance
        // Once the wallpaper setting has been offered, the module switches are no longer read.
        if (pref.isShowWallpaperSetting) { // 已显示过壁纸设置
            finishToMain()
        } else {
            checkBzmkSwitch(delayTime)
        }
    }

    /** 检查是否已登录 */
    private fun checkLogin() {
        val pref = BatteryPreferences.instance
        val passportId = pref.getPassportId()
        if (!TextUtils.isEmpty(passportId)) {
            signInWithUid(passportId)
        } else { // 请求游客
            // The guest result arrives in showGuestAccount.
            mPresenter?.registerGuest()
        }
    }

    private fun startMainActivity() {
        val intent = Intent()
        intent.setClass(this@SplashActivity, MainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
        // above it are closed rather than a second copy stacked on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun finishToMain() {
        startMainActivity()
        finish()
    }
}
