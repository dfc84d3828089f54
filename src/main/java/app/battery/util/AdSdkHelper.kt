/*
 * Sets up the ad SDK and a second SDK for one app channel, and loads native banners straight into
 * a view without caching them. Both init methods take their mode from isQaMode and use fixed app
 * id settings. The ad SDK reports its init result through InitCallback, which only logs.
 * showNativeBanner requests one native express ad sized to the screen width and renders it on
 * load. The listener clears the container when the ad is dismissed.
 */
package app.battery.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.ui.dpToPx
import app.ui.getScreenWidth
import app.ui.pxToDp
import com.qb.adsdk.AdLoader
import com.qb.adsdk.AdRequestBuilder
import com.qb.adsdk.AdSdk
import com.qb.adsdk.config.AdSdkConfigBuilder
import com.qb.adsdk.callback.AdLoadListener
import com.qb.adsdk.callback.AdNativeExpressResponse
import com.qb.battery.App
import com.qb.mon.MonParam
import com.qb.mon.MonSDK

object AdSdkHelper {

    val instance get() = this

    // 接口地址与测试地址相同时为测试模式
    private fun isQaMode(): Boolean {
        // The mode comes from comparing two fixed strings and is logged on every call; both init
        // methods call it.
        val qaMode = "https://adhost.example/" == "https://apphost.example/"
        LogWriter.log("qaMode = $qaMode")
        return qaMode
    }

    fun initAdSdk(channel: String) {
        val config = AdSdkConfigBuilder()
            .appId("YOUR_APP_ID")
            .channel(channel)
            .version("1.0.0")
            .qaMode(isQaMode())
            .debug(false)
            .deviceId(DeviceUtils.getDeviceId(App.instance))
            .extra("")
            .logEnabled(false)
            .build()
        // Init is asynchronous through the callback. Nothing here waits for it or blocks ad loads
        // before it succeeds.
        AdSdk.getInstance().init(App.instance, config, InitCallback())
    }

    fun initMonSdk(channel: String) {
        val param: MonParam = MonParam.create()
            .setAppId("YOUR_APP_ID")
            .setChannel(channel)
            .setQaMode(isQaMode())
            .build()
        MonSDK.init(App.instance, param)
    }

    private class InitCallback : AdSdk.AdSdkInitListener {
        override fun onSuccess() {
            val adSdk = AdSdk.getInstance()
            LogWriter.log("初始化成功 ${adSdk.sdkVersion}")
        }

        override fun onFailure() {
            LogWriter.log("初始化失败")
        }
    }

    /**
     * Unlike AdCacheManager, nothing is cached and no event is posted; the ad is shown as soon as
     * it loads. The container is made visible before loading, and an exception thrown by the load
     * call itself is caught and printed.
     */
    fun showNativeBanner(activity: Activity, viewGroup: ViewGroup, key: String) {
        val width = getScreenWidth() - dpToPx(15.0f).toFloat() * 2
        val request = AdRequestBuilder.create().size(pxToDp(width), -2.0f).count(1).build()
        viewGroup.visibility = View.VISIBLE
        try {
            AdLoader.loadNativeExpress(activity, key, request, NativeBannerListener(viewGroup))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class NativeBannerListener(private val group: ViewGroup) :
        AdLoadListener<List<AdNativeExpressResponse>> {
        /**
         * Only the first response is shown. On dismiss the container's views are removed, but its
         * visibility stays VISIBLE.
         */
        override fun onLoaded(adNativeExpressResponses: List<AdNativeExpressResponse>) {
            adNativeExpressResponses[0].show(
                group,
                object : AdNativeExpressResponse.AdNativeExpressInteractionListener {
                    override fun onAdShow() {}
                    override fun onAdClick() {}
                    override fun onAdDismiss(adResponse: AdNativeExpressResponse?) {
                        group.removeAllViews()
                    }

                    override fun onAdShowError(errorCode: Int, errorMsg: String?) {}
                })
        }

        /**
         * Load failures are only written to the log, so the container stays visible and empty.
         */
        override fun onError(id: String, code: Int, msg: String) {
            LogWriter.write("$id: $code: $msg")
        }
    }


}
