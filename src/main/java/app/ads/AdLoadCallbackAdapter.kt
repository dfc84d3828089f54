/*
 * Open no-op AdSdk.AdLoadCallback: subclasses override only what they need, and each load event is
 * forwarded to the overridable onAdLoaded hook.
 */
package app.ads

import com.qb.adsdk.AdSdk

open class AdLoadCallbackAdapter : AdSdk.AdLoadCallback {
    override fun onAdRequest(adId: String?) {}
    override fun onAdTimeout(adId: String?) {}
    override fun onAdCache(adId: String?) {}
    override fun onAdLoad(adId: String?) {
        onAdLoaded(adId)
    }

    open fun onAdLoaded(adId: String?) {}
    override fun onError(adId: String?, code: Int, message: String?) {}
}
