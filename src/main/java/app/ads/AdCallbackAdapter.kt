/*
 * Implements every AdSdk.AdCallback method as a no-op, so an instance can be passed wherever a
 * callback is required but no ad event matters.
 */
package app.ads

import com.qb.adsdk.AdSdk

class AdCallbackAdapter : AdSdk.AdCallback {
    override fun onAdShow(adId: String?) {}
    override fun onAdClick(adId: String?) {}
    override fun onAdClose(adId: String?) {}
    override fun onAdSkip(adId: String?) {}
    override fun onAdComplete(adId: String?) {}
    override fun onAdReward(adId: String?) {}
    override fun onAdLoad(adId: String?) {}
    override fun onError(adId: String?, code: Int, message: String?) {}
}
