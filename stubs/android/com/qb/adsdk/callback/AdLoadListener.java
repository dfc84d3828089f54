// Stand-in for the ad SDK's load callback (com.qb.adsdk.callback.AdLoadListener).
package com.qb.adsdk.callback;

public interface AdLoadListener<T> {
    void onLoaded(T ad);

    void onError(String adId, int code, String message);
}
