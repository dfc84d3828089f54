/*
 * Hosts the phone-boost flow in one container, swapping between scan, boosting and running-app
 * fragments with replace transactions. initData always starts on the scan fragment and logs an
 * analytics event when the intent marks a notification launch. Fragments move the flow on by
 * calling the public show methods, and mFragment records which step is current.
 */
package com.qb.battery.module.boost.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.battery.util.Analytics
import app.config.IntentKeys
import app.base.BasePresenter
import app.base.BoostView
import com.qb.battery.R
import com.qb.battery.module.base.BaseActivity
import kotlin.properties.Delegates

class PhoneBoostActivity : BaseActivity<BoostView, BasePresenter<BoostView>>(), BoostView {

    /**
     * Reading this before initData assigns it throws IllegalStateException.
     */
    private var mFragment: Fragment by Delegates.notNull()


    companion object {
        fun createIntent(context: Context?, fromNotification: Boolean): Intent {
            val intent = Intent(context, PhoneBoostActivity::class.java)
            intent.putExtra(IntentKeys.ConfigStore.fromNotificationKey(), fromNotification)
            // With CLEAR_TOP, an existing instance in the task has the activities above it cleared
            // instead of a second copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_phone_boost
    }

    override fun createPresenter(): BasePresenter<BoostView> {
        return BasePresenter()
    }

    override fun showError() {

    }

    override fun showLoading() {

    }

    override fun hideLoading() {


    }

    private fun showScanFragment() {
        mFragment = PhoneBoostScanFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment)
            .commitAllowingStateLoss()
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (intent.getBooleanExtra(IntentKeys.ConfigStore.fromNotificationKey(), false)) {
            Analytics.onEvent("notification_bar_speed_click")
        }
        showScanFragment()
    }

    fun showBoostingFragment() {
        mFragment = PhoneBoostingFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment)
            .commitAllowingStateLoss()
    }

    fun showRunningAppFragment() {
        mFragment = RunningAppFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameContent, mFragment)
            .commitAllowingStateLoss()
    }

    /**
     * super is not called, so back is ignored on the scan and boosting steps; only the running-app
     * step closes the screen.
     */
    override fun onBackPressed() {
        if (mFragment is RunningAppFragment) {
            finish()
        }
    }

}
