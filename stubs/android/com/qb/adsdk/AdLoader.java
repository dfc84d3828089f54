// Stand-in for the ad SDK's loader (com.qb.adsdk.AdLoader): every load answers on the main thread with a
// placeholder ad, or with the ad of that id handed back earlier through storeToCache.
package com.qb.adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qb.adsdk.callback.AdFullVideoResponse;
import com.qb.adsdk.callback.AdInterstitialResponse;
import com.qb.adsdk.callback.AdLoadListener;
import com.qb.adsdk.callback.AdNativeExpressResponse;
import com.qb.adsdk.callback.AdResponse;
import com.qb.adsdk.callback.AdSplashResponse;

import java.util.ArrayList;
import java.util.List;

public final class AdLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdLoader() {
    }

    /** Splash ad; the stand-in answers at once, well within the timeout (ms). */
    public static void loadAd(Activity activity, String posId, int timeout, AdLoadListener<AdSplashResponse> listener) {
        AdSplashResponse cached = AdResponse.takeFromCache(posId, AdSplashResponse.class);
        answer(listener, cached != null ? cached : new AdSplashResponse(posId));
    }

    public static void loadFullVideo(Context context, String adId, AdRequestBuilder request,
                                     AdLoadListener<AdFullVideoResponse> listener) {
        AdFullVideoResponse cached = AdResponse.takeFromCache(adId, AdFullVideoResponse.class);
        answer(listener, cached != null ? cached : new AdFullVideoResponse(adId));
    }

    public static void loadInterstitial(Context context, String adId, AdRequestBuilder request,
                                        AdLoadListener<AdInterstitialResponse> listener) {
        AdInterstitialResponse cached = AdResponse.takeFromCache(adId, AdInterstitialResponse.class);
        answer(listener, cached != null ? cached : new AdInterstitialResponse(adId));
    }

    /** As many ads as the request counts (one without a request), each sized as the request says. */
    public static void loadNativeExpress(Context context, String adId, AdRequestBuilder request,
                                         AdLoadListener<List<AdNativeExpressResponse>> listener) {
        AdRequestBuilder size = request != null ? request : AdRequestBuilder.create();
        List<AdNativeExpressResponse> ads = new ArrayList<>();
        AdNativeExpressResponse cached = AdResponse.takeFromCache(adId, AdNativeExpressResponse.class);
        if (cached != null) ads.add(cached);
        while (ads.size() < size.getCount()) {
            ads.add(new AdNativeExpressResponse(adId, size.getWidth(), size.getHeight()));
        }
        answer(listener, ads);
    }

    private static <T> void answer(AdLoadListener<T> listener, T ad) {
        MAIN.post(() -> listener.onLoaded(ad));
    }
}
