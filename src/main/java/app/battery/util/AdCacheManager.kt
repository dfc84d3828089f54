/*
 * Keeps one loaded ad per ad id so it can be loaded in the background and shown later, for
 * full-screen video, interstitial and native express ads from the ad SDK. Each load call hands the
 * SDK a listener; on success the listener stores the response in responseCache under the ad id
 * and, except for preloads, posts a TaskName event named after the id. On failure the event name
 * is the id plus an error suffix. A show call later takes the response from the map, displays it,
 * removes it and returns true. The DismissListener is told when the ad closes or fails to display.
 */
package app.battery.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import app.task.TaskName
import app.ui.dpToPx
import app.ui.getScreenWidth
import app.ui.pxToDp
import com.qb.adsdk.AdLoader
import com.qb.adsdk.AdRequestBuilder
import com.qb.adsdk.callback.AdFullVideoResponse
import com.qb.adsdk.callback.AdInterstitialResponse
import com.qb.adsdk.callback.AdLoadListener
import com.qb.adsdk.callback.AdNativeExpressResponse
import com.qb.adsdk.callback.AdResponse
import org.greenrobot.eventbus.EventBus

object AdCacheManager {

    /**
     * Returns the object itself, so callers can write AdCacheManager.instance and reach the same
     * single instance.
     */
    val instance get() = this
    /**
     * Holds at most one response per ad id, since each load overwrites the entry. Load listeners
     * write to it and show methods or cacheLoadedAd remove from it, so each stored response is
     * consumed once.
     */
    private val responseCache = ArrayMap<String, AdResponse>()

    private val showFailures = ArrayMap<String, Boolean>()

    /**
     * Looks up the cached response's type and calls the SDK's storeToCache on it. It then drops
     * the local entry, so a later show call with the same id returns false. An unknown id or a
     * null lookup matches no branch and changes nothing.
     */
    fun cacheLoadedAd(adId: String?) {
        if (responseCache[adId] is AdFullVideoResponse) {
            fullVideoResponse = responseCache[adId] as AdFullVideoResponse
            fullVideoResponse?.storeToCache()
            responseCache.remove(adId)
        } else if (responseCache[adId] is AdInterstitialResponse) {
            interstitialResponse = responseCache[adId] as AdInterstitialResponse
            interstitialResponse?.storeToCache()
            responseCache.remove(adId)
        } else if (responseCache[adId] is AdNativeExpressResponse) {
            nativeExpressResponse = responseCache[adId] as AdNativeExpressResponse
            nativeExpressResponse?.storeToCache()
            responseCache.remove(adId)
        }
    }

    /**
     * Working slot used only while one full-video response is being stored or shown. It is reset
     * to null after a show so the object keeps no reference to a displayed ad.
     */
    private var fullVideoResponse: AdFullVideoResponse? = null
    /**
     * Passes no request options, unlike the other loaders. A fresh TaskName is made per load, so
     * each completion posts its own event object.
     */
    fun loadFullVideo(context: Context?, adId: String) {
        val task = TaskName()
        AdLoader.loadFullVideo(context, adId, null, FullVideoLoadListener(adId, task))
    }

    /**
     * 全屏视频load监听
     */
    private class FullVideoLoadListener(
        private val adId: String,
        private val task: TaskName,
    ) : AdLoadListener<AdFullVideoResponse> {
        /**
         * A null response is ignored, so no event is posted and subscribers see neither success
         * nor error.
         */
        override fun onLoaded(adFullVideoResponse: AdFullVideoResponse?) {
            if (adFullVideoResponse != null) {
                responseCache[adId] = adFullVideoResponse
                task.name = adId
                // A sticky post means a subscriber that registers after the load finishes still
                // receives the latest event for this type.
                EventBus.getDefault().postSticky(task)
            }
        }

        /**
         * Error events are also sticky and are told apart from success only by the suffix on the
         * ad id.
         */
        override fun onError(errorId: String, errorCode: Int, errorMsg: String) {
            task.name = adId + "AD_LOAD_ERROR";
            EventBus.getDefault().postSticky(task);
        }
    }

    /**
     * The flag is true for full-video and native express ads and false for interstitials.
     */
    interface DismissListener {
        fun onDismiss(isFullVideo: Boolean)
    }

    private class FullVideoShowListener(private val listener: DismissListener?) :
        AdFullVideoResponse.AdFullVideoInteractionListener {
        override fun onAdShow() {}
        override fun onAdClick() {}
        override fun onVideoComplete() {}
        override fun onSkip() {}
        override fun onAdDismiss() {
            listener?.onDismiss(true)
        }

        /**
         * A display error reports a dismiss too, so callers waiting to continue are never left
         * waiting on a failed show.
         */
        override fun onAdShowError(errorCode: Int, errorMsg: String) {
            listener?.onDismiss(true)
        }
    }

    private class InterstitialShowListener(private val listener: DismissListener?) :
        AdInterstitialResponse.AdInterstitialInteractionListener {
        override fun onAdShow() {}
        override fun onAdClick() {}
        override fun onAdDismiss() {
            listener?.onDismiss(false)
        }

        override fun onAdShowError(errorCode: Int, errorMsg: String) {
            if (listener != null) {
                listener.onDismiss(false)
                interstitialResponse!!.storeToCache()
            }
        }
    }

    /**
     * 全屏视频展示
     *
     * @return 已展示就 true
     */
    fun showFullVideo(
        activity: Activity?,
        adId: String?,
        listener: DismissListener?,
    ): Boolean {
        // A missing id or an entry of another type fails this check, so the method returns false
        // without touching the cache.
        if (responseCache[adId] is AdFullVideoResponse) {
            fullVideoResponse = responseCache[adId] as AdFullVideoResponse
            if (fullVideoResponse != null) {
                if (activity != null) {
                    // The entry is removed only after show is called, so a given response is
                    // displayed at most once.
                    fullVideoResponse!!.show(activity, FullVideoShowListener(listener))
                    if (showFailures[adId] != null)
                        showFailures[adId] = false
                    fullVideoResponse = null
                    responseCache.remove(adId)
                    return true
                } else {  //没有 activity 时放回缓存
                    // The response is handed back to the SDK and the local entry is dropped. The
                    // method returns false, and a repeat call with the same id also returns false
                    // until the id is loaded again.
                    fullVideoResponse!!.storeToCache()
                    fullVideoResponse = null
                    responseCache.remove(adId)
                }
            } else {
                responseCache.remove(adId)
                if (showFailures[adId] != null)
                    showFailures[adId] = true
            }
        }
        return false
    }

    private var interstitialResponse: AdInterstitialResponse? = null
    fun loadInterstitial(context: Context?, adId: String) {
        // Horizontal margins of 40 dp on each side are removed before converting to dp. For
        // example, if dpToPx(40) gives 120 on a 1080 px wide screen, the width is 1080 - 240 = 840
        // px before pxToDp.
        val width = getScreenWidth() - dpToPx(40.0f).toFloat() * 2
        val request = AdRequestBuilder.create().size(pxToDp(width), -2).count(1).build()
        val task = TaskName()
        AdLoader.loadInterstitial(context, adId, request, InterstitialLoadListener(adId, task))
    }

    private class InterstitialLoadListener(
        private val adId: String,
        private val task: TaskName,
    ) : AdLoadListener<AdInterstitialResponse> {
        override fun onLoaded(adInterstitialResponse: AdInterstitialResponse?) {
            if (adInterstitialResponse != null) {
                responseCache[adId] = adInterstitialResponse
                task.name = adId
                // A plain post, not sticky, reaches only subscribers registered when the load
                // completes.
                EventBus.getDefault().post(task)
            }
        }

        override fun onError(errorId: String, errorCode: Int, errorMsg: String) {
            task.name = adId + "AD_LOAD_ERROR";
            EventBus.getDefault().post(task);
        }
    }

    /**
     * 普通插屏展示
     */
    fun showInterstitial(
        activity: Activity?,
        adId: String?,
        listener: DismissListener?,
    ): Boolean {
        // Unlike showFullVideo, the activity is not null-checked here and is passed to the SDK as
        // given.
        if (responseCache[adId] is AdInterstitialResponse) {
            interstitialResponse = responseCache[adId] as AdInterstitialResponse
            if (interstitialResponse != null) {
                interstitialResponse!!.show(activity, InterstitialShowListener(listener))
                if (showFailures[adId] != null)
                    showFailures[adId] = false
                interstitialResponse = null
                responseCache.remove(adId)
                return true
            } else {
                responseCache.remove(adId)
                if (showFailures[adId] != null)
                    showFailures[adId] = true
            }
        }
        return false
    }

    private var nativeExpressResponse: AdNativeExpressResponse? = null
    fun loadNativeExpress(context: Context, adId: String) {
        // Same sizing as the interstitial loader but with 15 dp margins on each side, giving a
        // wider ad.
        val width = getScreenWidth() - dpToPx(15.0f).toFloat() * 2
        val request = AdRequestBuilder.create().size(pxToDp(width), -2).count(1).build()
        val task = TaskName()
        AdLoader.loadNativeExpress(context, adId, request, NativeExpressLoadListener(adId, task))
    }

    private class NativeExpressLoadListener(private val adId: String, private val task: TaskName) :
        AdLoadListener<List<AdNativeExpressResponse>> {
        override fun onLoaded(adNativeExpressResponses: List<AdNativeExpressResponse>?) {
            if (adNativeExpressResponses != null) {
                // Only the first response of the list is kept, matching the count(1) in the
                // request.
                responseCache[adId] = adNativeExpressResponses[0]
                task.name = adId
                EventBus.getDefault().post(task)
            }
        }

        override fun onError(errorId: String, errorCode: Int, errorMsg: String) {
            task.name = adId + "AD_LOAD_ERROR";
            EventBus.getDefault().post(task);
        }
    }

    /**
     * 信息流预加载，不发送事件
     */
    fun preloadNativeExpress(context: Context?, adId: String) {
        // Fills the cache the same way as loadNativeExpress, but its listener posts no event.
        // Callers learn whether an ad is ready only from the return value of showNativeExpress.
        val width = getScreenWidth() - dpToPx(15.0f).toFloat() * 2
        val request = AdRequestBuilder.create().size(pxToDp(width), -2).count(1).build()
        val task = TaskName()
        AdLoader.loadNativeExpress(context, adId, request, NativeExpressPreloadListener(adId, task))
    }

    private class NativeExpressPreloadListener(private val adId: String, private val task: TaskName) :
        AdLoadListener<List<AdNativeExpressResponse>> {
        override fun onLoaded(adNativeExpressResponses: List<AdNativeExpressResponse>?) {
            if (adNativeExpressResponses != null) {
                responseCache[adId] = adNativeExpressResponses[0]
                task.name = adId
            }
        }

        override fun onError(errorId: String, errorCode: Int, errorMsg: String) {
            task.name = adId + "AD_LOAD_ERROR";
        }
    }

    private class NativeExpressShowListener(private val listener: DismissListener?) :
        AdNativeExpressResponse.AdNativeExpressInteractionListener {
        override fun onAdShow() {}
        override fun onAdClick() {}
        /**
         * Native express dismissals report true, the same flag used for full video.
         */
        override fun onAdDismiss(adNativeExpressResponse: AdNativeExpressResponse) {
            listener?.onDismiss(true)
        }

        override fun onAdShowError(errorCode: Int, errorMsg: String) {
            listener?.onDismiss(true)
        }
    }

    /**
     * 信息流展示
     */
    fun showNativeExpress(
        viewGroup: ViewGroup,
        adId: String?,
        listener: DismissListener?,
    ): Boolean {
        if (responseCache[adId] is AdNativeExpressResponse) {
            nativeExpressResponse = responseCache[adId] as AdNativeExpressResponse
            if (nativeExpressResponse != null) {
                // The container is made visible before the SDK renders into it. Nothing here hides
                // it again when the ad is dismissed.
                viewGroup.visibility = View.VISIBLE
                nativeExpressResponse!!.show(viewGroup, NativeExpressShowListener(listener))
                if (showFailures[adId] != null)
                    showFailures[adId] = false
                nativeExpressResponse = null
                responseCache.remove(adId)
                return true
            } else {
                responseCache.remove(adId)
                if (showFailures[adId] != null)
                    showFailures[adId] = true
            }
        }
        return false
    }

}
