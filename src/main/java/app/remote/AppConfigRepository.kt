/*
 * Sends three network requests through the shared API client and passes each result to a callback
 * from the caller. Each public method builds its request, applies the same transformer from
 * IoMainTransformers, and subscribes a private observer that matches the response type. The three
 * observers all work the same way. Each unwraps the data field of the ResponseData envelope and
 * calls onSuccess only when that field is non-null. Each forwards completion, and on error runs
 * the base observer's handling before calling the callback's onError, which takes no arguments. No
 * state is kept between calls, so the methods can be used independently.
 */
package app.remote

import androidx.collection.ArrayMap
import app.battery.util.IoMainTransformers
import app.keepalive.base.Callback
import app.keepalive.base.Repository
import app.keepalive.base.SimpleObserver
import app.keepalive.network.ApiClient
import app.keepalive.network.ResponseData
import app.remote.model.AdConfigEntity
import app.remote.model.UpdateInfo

class AppConfigRepository : Repository {

    fun registerGuest(listener: Callback<UpdateInfo>) {
        ApiClient.instance
            .api().registerGuest()
            .compose(IoMainTransformers.transformer())
            .subscribe(UpdateInfoObserver(listener))
    }

    fun loadSettings(listener: Callback<Map<String, String>>) {
        ApiClient.instance
            .api().settings()
            .compose(IoMainTransformers.transformer())
            .subscribe(SettingsObserver(listener))
    }

    fun loadAdConfig(params: ArrayMap<String, Any?>, listener: Callback<AdConfigEntity>) {
        ApiClient.instance
            .api().adConfig(params)
            .compose(IoMainTransformers.transformer())
            .subscribe(AdConfigObserver(listener))
    }

    private class SettingsObserver(private val listener: Callback<Map<String, String>>)
        : SimpleObserver<ResponseData<Map<String, String>>>() {
        override fun onNext(t: ResponseData<Map<String, String>>) {
            // When data is null, onSuccess is skipped, but the listener still gets onComplete if
            // the stream completes, so callers should not wait for onSuccess alone.
            t.data?.let {
                listener.onSuccess(it)
            }
        }

        override fun onComplete() {
            listener.onComplete()
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            // The throwable is not passed on, so the callback only learns that the request failed.
            listener.onError()
        }
    }

    private class AdConfigObserver(private val listener: Callback<AdConfigEntity>)
        : SimpleObserver<ResponseData<AdConfigEntity>>() {
        override fun onNext(t: ResponseData<AdConfigEntity>) {
            t.data?.let {
                listener.onSuccess(it)
            }
        }

        override fun onComplete() {
            listener.onComplete()
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            listener.onError()
        }
    }

    private class UpdateInfoObserver(private val listener: Callback<UpdateInfo>)
        : SimpleObserver<ResponseData<UpdateInfo>>() {
        override fun onNext(t: ResponseData<UpdateInfo>) {
            t.data?.let {
                listener.onSuccess(it)
            }
        }

        override fun onComplete() {
            listener.onComplete()
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            listener.onError()
        }
    }

}
