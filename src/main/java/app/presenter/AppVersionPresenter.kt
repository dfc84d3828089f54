/*
 * Requests the app's version info and forwards the outcome to an attached AppVersionView.
 * checkUpdate shows loading, reads the installed version name and passes a callback to the
 * repository. On success the callback shows the version, and a failure message goes to showError.
 * Loading is hidden from both onError and onComplete.
 */
package app.presenter

import app.base.BasePresenter
import app.keepalive.base.Callback
import app.battery.util.DeviceUtils
import app.keepalive.network.ResponseData
import app.remote.AppVersionRepository
import app.remote.model.AppVersionEntity
import app.view.AppVersionView
import com.qb.battery.App

class AppVersionPresenter : BasePresenter<AppVersionView>() {

    private val versionRepository = AppVersionRepository()

    companion object {

        // Reads the view again when a callback fires, so a view that is null by then is skipped by
        // the ?. calls.
        private fun viewOf(presenter: AppVersionPresenter): AppVersionView? {

            return presenter.view
        }
    }

    fun checkUpdate() {

        val view = view ?: return

        view.showLoading()

        // The version name must not be null, or the !! throws.
        val versionName = DeviceUtils.getVersionName(App.context)!!

        versionRepository.loadAppVersion("ANDROID", versionName, object : Callback<ResponseData<AppVersionEntity>> {

            override fun onSuccess(data: ResponseData<AppVersionEntity>) {

                viewOf(this@AppVersionPresenter)?.showVersion(data.data)
            }

            override fun onFail(msg: String?) {

                viewOf(this@AppVersionPresenter)?.showError(msg)
            }

            override fun onError() {

                viewOf(this@AppVersionPresenter)?.hideLoading()
            }

            override fun onComplete() {

                viewOf(this@AppVersionPresenter)?.hideLoading()
            }
        })
    }
}
