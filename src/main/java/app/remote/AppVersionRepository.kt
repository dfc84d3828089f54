/*
 * Requests the version record for a given app type and version, and reports it through a callback.
 * Unlike the observers in AppConfigRepository, this one passes on the whole ResponseData envelope
 * rather than its unwrapped data.
 */
package app.remote

import app.battery.util.IoMainTransformers
import app.keepalive.base.Callback
import app.keepalive.base.Repository
import app.keepalive.base.SimpleObserver
import app.keepalive.network.ApiClient
import app.keepalive.network.ResponseData
import app.remote.model.AppVersionEntity

class AppVersionRepository : Repository {

    fun loadAppVersion(appType: String, appVersion: String, listener: Callback<ResponseData<AppVersionEntity>>) {
        ApiClient.instance
            .api()
            .appVersion(appType, appVersion)
            .compose(IoMainTransformers.transformer())
            .subscribe(AppVersionObserver(listener))
    }

    private class AppVersionObserver(private val listener: Callback<ResponseData<AppVersionEntity>>) :
        SimpleObserver<ResponseData<AppVersionEntity>>() {
        override fun onNext(t: ResponseData<AppVersionEntity>) {
            // There is no null check here, so callers must check the envelope's data themselves.
            listener.onSuccess(t)
        }

        override fun onComplete() {
            listener.onComplete()
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            // The throwable is dropped, so the callback only learns that the request failed.
            listener.onError()
        }
    }

}
