/*
 * Drives ParamsView through three AppConfigRepository requests: submitting a parameter map for ad
 * config, loading settings as a string map, and registering a guest. Each method returns early
 * when no view is attached, shows loading, then hands the repository a callback. Callbacks read
 * the view again through viewOf, so results that arrive while the view is null are dropped.
 * Loading is hidden from both onError and onComplete.
 */
package app.presenter

import androidx.collection.ArrayMap
import app.base.BasePresenter
import app.keepalive.base.Callback
import app.remote.AppConfigRepository
import app.remote.model.AdConfigEntity
import app.remote.model.UpdateInfo
import app.view.ParamsView

class ParamsPresenter : BasePresenter<ParamsView>() {

    private val repository = AppConfigRepository()

    companion object {

        // Callbacks use this instead of the local view captured at the start, so they see the
        // presenter's current view.
        private fun viewOf(presenter: ParamsPresenter): ParamsView? {

            return presenter.view
        }
    }

    /**
     * Map values may be null; the map goes to loadAdConfig as given.
     */
    fun submitParams(params: ArrayMap<String, Any?>) {

        val view = view ?: return

        view.showLoading()

        repository.loadAdConfig(params, object : Callback<AdConfigEntity> {

            override fun onSuccess(data: AdConfigEntity) {

                viewOf(this@ParamsPresenter)?.showResult(data)
            }

            // A failure message is not shown for this request, unlike fetchParamMap, which sends
            // it to showError.
            override fun onFail(msg: String?) {

            }

            override fun onError() {

                viewOf(this@ParamsPresenter)?.hideLoading()
            }

            override fun onComplete() {

                viewOf(this@ParamsPresenter)?.hideLoading()
            }
        })
    }

    fun fetchParamMap() {

        val view = view ?: return

        view.showLoading()

        repository.loadSettings(object : Callback<Map<String, String>> {

            // The settings map is shown exactly as the repository delivers it.
            override fun onSuccess(data: Map<String, String>) {

                viewOf(this@ParamsPresenter)?.showParams(data)
            }

            override fun onFail(msg: String?) {

                viewOf(this@ParamsPresenter)?.showError(msg)
            }

            override fun onError() {

                viewOf(this@ParamsPresenter)?.hideLoading()
            }

            override fun onComplete() {

                viewOf(this@ParamsPresenter)?.hideLoading()
            }
        })
    }

    /**
     * Loads UpdateInfo and hands it to showGuestAccount; a failure goes to showError.
     */
    fun registerGuest() {

        // Nothing is requested and nothing is shown when no view is attached.
        val view = view ?: return

        view.showLoading()

        repository.registerGuest(object : Callback<UpdateInfo> {

            override fun onSuccess(data: UpdateInfo) {

                viewOf(this@ParamsPresenter)?.showGuestAccount(data)
            }

            // As in submitParams, a failure message does not reach the view here.
            override fun onFail(msg: String?) {

            }

            override fun onError() {

                // Loading is hidden on both error and completion, so one of the two always clears
                // it. ErrorHandler has shown the cause, so showError gets no message.
                viewOf(this@ParamsPresenter)?.hideLoading()
                viewOf(this@ParamsPresenter)?.showError(null)
            }

            override fun onComplete() {

                viewOf(this@ParamsPresenter)?.hideLoading()
            }
        })
    }
}
