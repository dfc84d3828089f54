/*
 * Open no-op splash interaction listener, so subclasses override only the show, dismiss, error or
 * click events they handle.
 */
package app.ads

import com.qb.adsdk.callback.AdSplashResponse

open class SplashAdListener : AdSplashResponse.AdSplashInteractionListener{
    override fun onAdShow() {  }
    override fun onAdDismiss() {  }
    override fun onAdShowError(code: Int, message: String?) {  }
    override fun onAdClick() {  }
}
