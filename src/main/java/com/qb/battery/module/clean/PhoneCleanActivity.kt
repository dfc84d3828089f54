/*
 * Runs the phone-clean flow as a sequence of fragments swapped into one container: the scan page
 * first, then either the rubbish page or the cleaning page. The scan fragment calls
 * showRubbishFragment. Back on the rubbish page opens the exit dialog, which leads to
 * showCleaningFragment or away from this screen. cleanSize is read once from preferences in
 * initData and passed to both the dialog and the cleaning page.
 */
package com.qb.battery.module.clean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.config.IntentKeys
import app.base.BasePresenter
import app.base.BoostView
import app.battery.util.Analytics
import app.battery.util.BatteryPreferences
import app.battery.util.DeviceUtils
import app.battery.core.util.ExitCleanDialog
import com.qb.battery.R
import com.qb.battery.module.base.BaseActivity
import kotlin.properties.Delegates

class PhoneCleanActivity : BaseActivity<BoostView, BasePresenter<BoostView>>(), BoostView {

    /**
     * Holds the page most recently swapped in, so Back can tell which page is showing; reading it
     * before initData assigns it throws IllegalStateException.
     */
    private var mFragment by Delegates.notNull<Fragment>()
    var cleanSize: Long = 0L
    private var fromNotification = false

    companion object Launcher {
        fun createIntent(context: Context?, fromNotification: Boolean): Intent {
            val intent = Intent(context, PhoneCleanActivity::class.java)
            intent.putExtra(IntentKeys.ConfigStore.fromNotificationKey(), fromNotification)
            // CLEAR_TOP brings an instance already in the task to the front and removes the
            // activities above it, instead of stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun getLayoutId(): Int =
        R.layout.activity_phone_clean

    override fun initData(savedInstanceState: Bundle?) {
        cleanSize = BatteryPreferences.instance.waitPhoneCleanSize
        fromNotification = intent.getBooleanExtra(IntentKeys.ConfigStore.fromNotificationKey(), false)
        if (fromNotification) {
            Analytics.onEvent("notification_bar_clean_click")
        }
        mFragment = PhoneCleanScanFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment).commitAllowingStateLoss()
    }

    fun showCleaningFragment(cleanSize: Long) {
        mFragment = PhoneCleaningFragment.newInstance(cleanSize)
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment).commitAllowingStateLoss()
    }

    fun showRubbishFragment() {
        mFragment = PhoneRubbishFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment).commitAllowingStateLoss()
    }

    // Back is only handled on the rubbish page, where leaving asks for confirmation first.
    override fun onBackPressed() {
        if (mFragment is PhoneRubbishFragment) {
            showExitConfirm()
        }
    }

    override fun showLoading2() {
    }

    override fun hideLoading() {
    }

    override fun showError() {
    }

    override fun createPresenter(): BasePresenter<BoostView> {
        return BasePresenter()
    }

    private fun showExitConfirm() {
        // Confirming starts cleaning with the stored size. Cancelling goes to the main screen when
        // the activity was launched from the notification, and otherwise finishes it.
        ExitCleanDialog.show(this, cleanSize, object : ExitCleanDialog.Callback {
            override fun onConfirm() {
                showCleaningFragment(cleanSize)
            }

            override fun onCancel() {
                if (fromNotification) {
                    DeviceUtils.startMainActivity(this@PhoneCleanActivity)
                } else {
                    finish()
                }
            }
        })
    }
}
