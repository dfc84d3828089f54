// Stand-in for the ad SDK's entry point (com.qb.adsdk.AdSdk). No ad network here: init only marks the
// SDK ready, and every ad is the plain placeholder of AdLoader / callback.AdResponse.
package com.qb.adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qb.adsdk.callback.AdFullVideoResponse;
import com.qb.adsdk.callback.AdResponse;
import com.qb.adsdk.config.AdSdkConfigBuilder;

public class AdSdk {
    private static final AdSdk INSTANCE = new AdSdk();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean initialized;
    private AdSdkConfigBuilder config;
    private String userId;

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, AdSdkConfigBuilder config, AdSdkInitListener listener) {
        this.config = config;
        initialized = true;
        main.post(listener::onSuccess);
    }

    /** True once init ran. */
    public boolean isAdEnabled() {
        return initialized;
    }

    public String getSdkVersion() {
        return "1.0.0";
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Drops the ads handed back with storeToCache. */
    public void release(Context context) {
        AdResponse.clearCache();
    }

    /** Loads a full-screen video for the code and shows it over the activity. */
    public void showFullVideo(Activity activity, String code, float width, AdLoadCallback callback) {
        main.post(() -> {
            callback.onAdRequest(code);
            callback.onAdLoad(code);
            new AdFullVideoResponse(code).show(activity, null);
        });
    }

    public interface AdSdkInitListener {
        void onSuccess();

        void onFailure();
    }

    public interface AdCallback {
        void onAdShow(String adId);

        void onAdClick(String adId);

        void onAdClose(String adId);

        void onAdSkip(String adId);

        void onAdComplete(String adId);

        void onAdReward(String adId);

        void onAdLoad(String adId);

        void onError(String adId, int code, String message);
    }

    public interface AdLoadCallback {
        void onAdRequest(String adId);

        void onAdTimeout(String adId);

        void onAdCache(String adId);

        void onAdLoad(String adId);

        void onError(String adId, int code, String message);
    }
}
