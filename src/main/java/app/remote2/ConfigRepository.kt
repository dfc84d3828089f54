/*
 * Loads the settings map and submits a ParamEntity through ApiClient. Each request passes through
 * the shared transformer, and an observer turns its Rx events into Callback calls. ConfigObserver
 * unwraps ResponseData to its data, while ParamObserver forwards the whole ResponseData as Any. In
 * both, an error reaches SimpleObserver's onError first and then the listener's onError, which
 * gets no details.
 */
package app.remote2

import app.keepalive.base.Callback
import app.keepalive.base.Repository
import app.keepalive.base.SimpleObserver
import app.battery.util.IoMainTransformers
import app.keepalive.network.ApiClient
import app.keepalive.network.ResponseData
import app.remote2.model.ParamEntity

class ConfigRepository : Repository {

    /**
     * 获取配置
     */
    fun fetchConfig(listener: Callback<Map<String, String>>) {

        ApiClient.instance.api().settings().compose(IoMainTransformers.transformer()).subscribe(ConfigObserver(listener))
    }

    /**
     * 提交参数
     */
    fun submitParam(param: ParamEntity, listener: Callback<Any>) {

        ApiClient.instance.api().submitParam(param).compose(IoMainTransformers.transformer()).subscribe(ParamObserver(listener))
    }

    /**
     * 获取配置
     */
    class ConfigObserver(private val listener: Callback<Map<String, String>>)
        : SimpleObserver<ResponseData<Map<String, String>>>() {

        override fun onNext(t: ResponseData<Map<String, String>>) {

            val data = t.data

            // A response with null data skips onSuccess, so the listener may get onComplete
            // without ever receiving a map.
            if (null != data) {

                listener.onSuccess(data)
            }
        }

        override fun onError(e: Throwable) {

            super.onError(e)
            listener.onError()
        }

        override fun onComplete() {

            listener.onComplete()
        }
    }

    /**
     * 提交参数
     */
    class ParamObserver(private val listener: Callback<Any>)
        : SimpleObserver<ResponseData<Any>>() {

        override fun onNext(t: ResponseData<Any>) {

            listener.onSuccess(t)
        }

        override fun onError(e: Throwable) {

            super.onError(e)
            listener.onError()
        }

        override fun onComplete() {

            listener.onComplete()
        }
    }
}
