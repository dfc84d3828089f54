/*
 * Shows a temperature scan that lists installed apps one by one in a seven-column grid, then opens
 * the cooling animation page. A worker thread adds each app to the adapter on the UI thread, one
 * every 200 ms. When the list is used up, it starts BatteryCoolingAnimActivity with the app count.
 * onDestroy sets scanCancelled, which the worker reads to stop early.
 */
package com.qb.battery.module.battery

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.battery.adapter.BatteryCoolingAdapter
import com.qb.battery.widget.GridSpacingItemDecoration
import app.config.IntentKeys.ConfigStore
import app.remote.model.AppInfo
import app.ui.pxToDp
import app.activity.CleanManager
import app.battery.util.Analytics
import app.battery.util.BatteryInfo
import app.battery.util.RotationAnimHelper
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_battery_cooling.*

/**
 * 电池降温扫描页面
 */
class BatteryCoolingScanActivity : BasicActivity() {

    companion object {
        /**
         * Builds the launch intent. fromNotification is stored under a shared key so that initView
         * can log a notification click.
         */
        fun createIntent(context: Context?, fromNotification: Boolean): Intent {
            val intent = Intent(context, BatteryCoolingScanActivity::class.java)
            intent.putExtra(ConfigStore.fromNotificationKey(), fromNotification)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    private var scanAnimator: ObjectAnimator? = null
    @Volatile
    private var scanCancelled = false
    private var fromNotification = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_battery_cooling
    }

    override fun initView() {
        ImmersionBar.with(this).statusBarColorInt(ContextCompat.getColor(this, R.color.color_00c459)).statusBarDarkFont(true).init()
        fromNotification = intent.getBooleanExtra(ConfigStore.fromNotificationKey(), false)
        if (fromNotification) {
            Analytics.onEvent("notification_bar_battery_cooling_click")
        }
        tvTemperature.text = BatteryInfo.getBatteryTemperature().toString()
        scanAnimator = RotationAnimHelper.startRotation(ivScan)
        val packages: ArrayList<AppInfo> = CleanManager.getInstalledApps()
        rvFeverApp.layoutManager = GridLayoutManager(this, 7)
        // The spacing decoration is added only once, so repeated initView calls do not stack extra
        // spacing.
        if (rvFeverApp.itemDecorationCount == 0) {
            rvFeverApp.addItemDecoration(GridSpacingItemDecoration(7, resources.getDimension(R.dimen.dp_20).pxToDp(), true))
        }
        val adapter = BatteryCoolingAdapter(mutableListOf())
        rvFeverApp.adapter = adapter
        // Each app costs 200 ms of sleep, so 15 apps take about 3 s before the next page opens; an
        // empty list opens it at once.
        Thread {
            var index = 0
            for (appInfo in packages) {
                if (scanCancelled) {
                    break
                }
                Thread.sleep(200)
                // The loop index is copied because the UI lambda runs later, when index may
                // already have advanced.
                val position = index
                runOnUiThread {
                    adapter.addAppInfo(appInfo)
                    tvFeverQuestion.text = position.toString()
                }
                index++
            }
            runOnUiThread {
                // A destroyed page opens nothing; its recreated page scans and opens the next one.
                if (scanCancelled) return@runOnUiThread
                val intent = Intent(this@BatteryCoolingScanActivity, BatteryCoolingAnimActivity::class.java)
                intent.putExtra("result_fg_need_show_value", true)
                // The full app count becomes the starting number of the countdown on the next
                // page.
                intent.putExtra("feverAppSize", packages.size)
                startActivity(intent)
                finish()
            }
        }.start()
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed, so the scan cannot be left with the back key.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event);
    }

    override fun onDestroy() {
        super.onDestroy()
        scanAnimator?.cancel()
        // The worker loop checks this flag before each app and stops adding once this page is
        // destroyed, and then opens no next page.
        scanCancelled = true
    }
}
