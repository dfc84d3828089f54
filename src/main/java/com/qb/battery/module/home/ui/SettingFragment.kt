/*
 * Runs the settings screen and turns taps on its rows into navigation or an update check. The
 * feedback, privacy policy and user agreement rows open activities directly. The update row goes
 * through SettingPresenter, and its answer comes back through the SettingView callbacks
 * showUpdateDialog and showToast.
 */
package com.qb.battery.module.home.ui

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.battery.module.update.UpdateDialog
import app.remote.model.AppVersionEntity
import app.common.battery.module.setting.presenter.SettingPresenter
import app.common.battery.module.setting.view.SettingView
import app.battery.util.ProtocolUrls
import com.qb.battery.R
import com.qb.battery.module.base.BaseFragment
import com.qb.battery.module.setting.FeedBackActivity
import com.qb.battery.module.setting.HtmlWebActivity

class SettingFragment : BaseFragment<SettingView, SettingPresenter>(), SettingView {

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting
    }

    /**
     * Views are looked up through requireView() rather than the passed view, so this must run
     * while the fragment's view exists, or requireView throws IllegalStateException.
     */
    override fun initView(view: View?) {

        requireView().findViewById<ConstraintLayout>(R.id.clFeedBack).setOnClickListener {
            startActivity(Intent(hostActivity, FeedBackActivity::class.java))
        }

        requireView().findViewById<ConstraintLayout>(R.id.clPrivacyAgreement).setOnClickListener {
            // Both agreement rows reuse HtmlWebActivity and differ only in the title and url
            // extras they pass to it.
            val intent = Intent(hostActivity, HtmlWebActivity::class.java)
            intent.putExtra("title", "隐私政策")
            intent.putExtra("url", ProtocolUrls.getPrivacyPolicyUrl())
            hostActivity?.startActivity(intent)
        }

        requireView().findViewById<ConstraintLayout>(R.id.clUserAgreement).setOnClickListener {
            val intent = Intent(hostActivity, HtmlWebActivity::class.java)
            intent.putExtra("title", "用户协议")
            intent.putExtra("url", ProtocolUrls.getUserAgreementUrl())
            hostActivity?.startActivity(intent)
        }

        requireView().findViewById<ConstraintLayout>(R.id.clAppUpdate).setOnClickListener {
            // The result is expected back through showUpdateDialog; the !! assertion throws if
            // mPresenter is null.
            mPresenter!!.checkAppUpdate();
        }

    }

    override fun loadData() {

    }

    override fun lazyLoadData() {

    }

    override fun initData() {

    }

    override fun initObserver() {

    }

    override fun showToast(msg: String?) {
        msg?.let { app.ui.showToast(it) }
    }

    override fun createPresenter(): SettingPresenter {
        return SettingPresenter()
    }

    override fun showUpdateDialog(appVersionEntity: AppVersionEntity?) {
        // hostActivity!! throws if the host activity is null; if UpdateDialog.of returns null, the
        // safe call skips the dialog.
        UpdateDialog.of(hostActivity!!)?.showUpdate(appVersionEntity, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
