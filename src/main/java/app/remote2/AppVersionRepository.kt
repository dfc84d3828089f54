/*
 * Fetches version info for an app type and version through ApiClient and relays each Rx event to a
 * Callback. The request is composed with the shared IoMainTransformers transformer before
 * AppVersionObserver subscribes. The whole ResponseData reaches onSuccess, not only its data.
 */
package app.remote2

import app.keepalive.base.Callback
import app.keepalive.base.Repository
import app.keepalive.base.SimpleObserver
import app.battery.util.IoMainTransformers
import app.keepalive.network.ApiClient
import app.keepalive.network.ResponseData
import app.remote.model.AppVersionEntity

class AppVersionRepository : Repository {

    /**
     * 获取App的版本信息
     */
    fun fetchAppVersion(appType: String, appVersion: String, listener: Callback<ResponseData<AppVersionEntity>>) {

        ApiClient.instance.api().appVersion(appType, appVersion)
            .compose(IoMainTransformers.transformer()).subscribe(AppVersionObserver(listener))
    }

    /**
     * 获取App版本的观察
     */
    class AppVersionObserver(private val listener: Callback<ResponseData<AppVersionEntity>>) : SimpleObserver<ResponseData<AppVersionEntity>>() {

        override fun onNext(t: ResponseData<AppVersionEntity>) {

            listener.onSuccess(t)
        }

        /**
         * SimpleObserver's own handling runs first; then the listener is told, without the
         * throwable.
         */
        override fun onError(e: Throwable) {

            super.onError(e)
            listener.onError()
        }

        override fun onComplete() {

            listener.onComplete()
        }
    }
}
