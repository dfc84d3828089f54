/*
 * Loads one news channel through ApiClient and reports to a Callback. On success the payload goes
 * to onSuccess and then onComplete follows; on failure ErrorHandler and onError are called
 * instead.
 */
package app.remote

import app.battery.util.IoMainTransformers
import app.keepalive.base.Callback
import app.keepalive.base.Repository
import app.keepalive.base.SimpleObserver
import app.keepalive.network.ApiClient
import app.keepalive.network.ResponseData
import app.remote.model.NewsEntity

class NewsRepository : Repository {

    /**
     * The news of one channel; type is the channel key (e.g. "top").
     */
    fun loadNews(type: String, listener: Callback<List<NewsEntity>>) {
        ApiClient.instance
            .api().news(type)
            .compose(IoMainTransformers.transformer())
            .subscribe(NewsObserver(listener))
    }

    private class NewsObserver(private val listener: Callback<List<NewsEntity>>)
        : SimpleObserver<ResponseData<List<NewsEntity>>>() {
        override fun onNext(t: ResponseData<List<NewsEntity>>) {
            // A response with null data calls no success callback, though onComplete still
            // follows.
            t.data?.let {
                listener.onSuccess(it)
            }
        }

        override fun onComplete() {
            listener.onComplete()
        }

        override fun onError(e: Throwable) {
            // Codes other than 200 arrive here as ApiException from ApiClient's converter. This
            // observer never calls onFail.
            super.onError(e)
            listener.onError()
        }
    }
}
