/*
 * Runs the settings page's update check: it asks AppVersionRepository for the version entry
 * matching this app's version name and reports the answer to the attached SettingView.
 */
package app.common.battery.module.setting.presenter

import app.base.BasePresenter
import app.battery.util.DeviceUtils
import app.common.battery.module.setting.view.SettingView
import app.keepalive.base.Callback
import app.keepalive.network.ResponseData
import app.remote.model.AppVersionEntity
import app.remote2.AppVersionRepository
import com.qb.battery.App

class SettingPresenter : BasePresenter<SettingView>() {

    private val versionRepository = AppVersionRepository()

    /**
     * 设置页的检查更新
     */
    fun checkAppUpdate() {
        // Without an attached view, the check and its request are skipped entirely.
        val view = view ?: return
        view.showLoading()
        // A missing version name is sent as an empty string. The callbacks read view again rather
        // than this local copy, because the view may detach before the answer arrives.
        versionRepository.fetchAppVersion("ANDROID", DeviceUtils.getVersionName(App.context) ?: "", object : Callback<ResponseData<AppVersionEntity>> {
            override fun onSuccess(data: ResponseData<AppVersionEntity>) {
                // data.data may be null and is passed on as is. The loading indicator is hidden
                // only from onError and onComplete, not from here or from onFail.
                this@SettingPresenter.view?.showUpdateDialog(data.data)
            }

            override fun onFail(msg: String?) {
                this@SettingPresenter.view?.showToast(msg)
            }

            override fun onError() {
                this@SettingPresenter.view?.hideLoading()
            }

            override fun onComplete() {
                this@SettingPresenter.view?.hideLoading()
            }
        })
    }
}
