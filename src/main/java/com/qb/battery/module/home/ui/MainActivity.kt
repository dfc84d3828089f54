/*
 * Hosts the three-page main screen, a pager of home, recharge and settings fragments driven by
 * three tab views. initData builds the pages, selects the first tab, asks for missing runtime
 * permissions and starts an update check whose answer returns through showVersion or showError.
 * Tab clicks and battery events both go through selectTab, which keeps the pager page and the
 * highlighted tab in step. Leaving takes two back presses within two seconds and first cancels
 * notifications and releases the ad SDK.
 */
package com.qb.battery.module.home.ui

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.qb.battery.R
import com.qb.battery.module.base.BaseActivity
import com.qb.battery.module.home.adapter.MainPageAdapter
import com.qb.adsdk.AdSdk
import app.activity.ActivityStack
import app.config.IntentKeys.ConfigStore
import app.task.BatteryInfoHolder
import app.presenter.AppVersionPresenter
import app.remote.model.AppVersionEntity
import app.view.AppVersionView
import app.core.battery.module.update.UpdateDialog
import app.ui.showToast
import app.battery.util.Analytics
import app.battery.util.BatteryInfo
import app.battery.util.ResourceHelper
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : BaseActivity<AppVersionView, AppVersionPresenter>(), AppVersionView, View.OnClickListener {
    /**
     * Time of the last back press that only showed the hint; starting at 0 means the first press
     * can never exit.
     */
    private var lastBackPressTime: Long = 0

    private fun checkAndRequestPermissions() {
        // hasPermissions is false if any listed permission is missing, so the request always
        // covers the whole list, with request code 0x0400 handed back later through
        // onRequestPermissionsResult.
        if (!EasyPermissions.hasPermissions(this, *permissions)) {
            EasyPermissions.requestPermissions(this, "请允许获取以下权限，否则功能无法正常使用", 0x0400, *permissions)
        }
    }

    private fun exitApp() {

        // All steps share one try: if one throws, the trace is printed, later steps are skipped
        // and the method returns normally.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            AdSdk.getInstance().release(null);
            ActivityStack.exitApp(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves the pager and marks exactly one tab as selected. The home and recharge click events are
     * logged in onClick, not here, so the start and a switch from onBatteryEvent do not count as nav
     * clicks.
     */
    private fun selectTab(index: Int) {
        vpMain.currentItem = index
        // Indices other than 0, 1 and 2 still move the pager but leave every tab's selected state
        // unchanged.
        when (index) {
            0 -> {
                tvHomeTab.isSelected = true
                tvRechargeTab.isSelected = false
                clSettingTab.isSelected = false
            }
            1 -> {
                tvHomeTab.isSelected = false
                tvRechargeTab.isSelected = true
                clSettingTab.isSelected = false
            }
            2 -> {
                tvHomeTab.isSelected = false
                tvRechargeTab.isSelected = false
                clSettingTab.isSelected = true
                Analytics.onEvent("nav_bar_set_click")
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initData(savedInstanceState: Bundle?) {
        instance = this

        val fragments = arrayListOf<Fragment>()
        val homeFragment = HomeFragment()
        val rechargeFragment = RechargeFragment()
        val settingFragment = SettingFragment()
        // Add order fixes page indices: home 0, recharge 1, settings 2, matching the indices
        // selectTab and onClick use.
        fragments.add(homeFragment)
        fragments.add(rechargeFragment)
        fragments.add(settingFragment)

        // With this behavior only the page on screen is resumed; the other two stay at most
        // started.
        val adapter = MainPageAdapter(supportFragmentManager, fragments, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        // A limit of size - 1, here 2, keeps both other pages alive whichever page is current, so
        // tab switches do not recreate fragments.
        vpMain.offscreenPageLimit = fragments.size - 1
        vpMain.adapter = adapter;
        vpMain.setCanSliding(false)

        selectTab(0)

        checkAndRequestPermissions()

        tvHomeTab.setOnClickListener(this)
        tvRechargeTab.setOnClickListener(this)
        clSettingTab.setOnClickListener(this)

        // With a null presenter no update check runs; otherwise its result comes back through
        // showVersion or showError.
        presenter?.checkUpdate()
    }

    override fun hideLoading() {

    }

    override fun showLoading() {

    }

    override fun onNetworkError() {

    }

    override fun createPresenter(): AppVersionPresenter {
        return AppVersionPresenter()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatteryEvent(batteryEvent: BatteryInfoHolder) {
        val batteryInfo = batteryEvent.batteryInfo ?: return
        if (BatteryInfo.isChargingStatus(batteryInfo.status)) {
            // The stored flag allows the jump once per charging session: the first charging event
            // sets it and opens the recharge page, later charging events do nothing, and every
            // non-charging event clears it so the next charge switches again.
            if (!ConfigStore.isChargePageShown()) {
                ConfigStore.setChargePageShown(true)
                Analytics.onEvent("home_charge_page")
                selectTab(1)
            }
        } else {
            ConfigStore.setChargePageShown(false)
        }
    }


    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: MainActivity? = null
        fun getInstance(): MainActivity? {
            return instance
        }

        fun setInstance(activity: MainActivity?) {
            instance = activity
        }
    }

    override fun showError(msg: String?) {
        msg?.let {
            msg.showToast()
        }
    }

    override fun showVersion(appVersionEntity: AppVersionEntity?) {
        // If UpdateDialog.of returns null, the version result is dropped and no dialog appears.
        UpdateDialog.of(this)?.showUpdate(appVersionEntity, true)
    }

    private val permissions = arrayOf(
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.READ_PHONE_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    )

    override fun onBackPressed() {
        // Worked case: a press at time t shows the hint and records t; a press at t+1500 ms exits,
        // while one at t+2500 ms shows the hint again and restarts the window.
        if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
            exitApp()
        } else {
            val hint = ResourceHelper.resolve(R.string.main_back_hint_text)
            hint.showToast()
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvHomeTab -> {
                Analytics.onEvent("nav_bar_home_click")
                selectTab(0)
            }
            R.id.tvRechargeTab -> {
                Analytics.onEvent("nav_bar_charge_click")
                selectTab(1)
            }
            // No click event is logged here because selectTab logs the settings event itself.
            R.id.clSettingTab -> {
                selectTab(2)
            }
        }
    }

    /**
     * After the framework's handling, the result is passed to EasyPermissions with this activity
     * as the receiver.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
