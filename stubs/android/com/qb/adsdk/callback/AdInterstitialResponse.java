// Stand-in for the ad SDK's interstitial ad (com.qb.adsdk.callback.AdInterstitialResponse): show covers
// the activity with the placeholder, reports show, then dismiss.
package com.qb.adsdk.callback;

import android.app.Activity;

public class AdInterstitialResponse extends AdResponse {

    public AdInterstitialResponse(String adId) {
        super(adId);
    }

    public void show(Activity activity, AdInterstitialInteractionListener listener) {
        showOver(activity, listener::onAdShow, listener::onAdDismiss);
    }

    public interface AdInterstitialInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdDismiss();

        void onAdShowError(int code, String message);
    }
}
