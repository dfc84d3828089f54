// Stand-in for the ad SDK's full-screen video ad (com.qb.adsdk.callback.AdFullVideoResponse): show covers
// the activity with the placeholder, reports show, then dismiss.
package com.qb.adsdk.callback;

import android.app.Activity;

public class AdFullVideoResponse extends AdResponse {

    public AdFullVideoResponse(String adId) {
        super(adId);
    }

    /** The listener may be null. */
    public void show(Activity activity, AdFullVideoInteractionListener listener) {
        showOver(activity, () -> {
            if (listener != null) listener.onAdShow();
        }, () -> {
            if (listener != null) listener.onAdDismiss();
        });
    }

    public interface AdFullVideoInteractionListener {
        void onAdShow();

        void onAdClick();

        void onVideoComplete();

        void onSkip();

        void onAdDismiss();

        void onAdShowError(int code, String message);
    }
}
