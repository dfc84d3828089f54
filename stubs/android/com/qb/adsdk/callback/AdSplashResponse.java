// Stand-in for the ad SDK's splash ad (com.qb.adsdk.callback.AdSplashResponse): show fills the container
// with the placeholder, reports show, then dismiss.
package com.qb.adsdk.callback;

import android.view.View;
import android.view.ViewGroup;

public class AdSplashResponse extends AdResponse {

    public AdSplashResponse(String adId) {
        super(adId);
    }

    public void show(ViewGroup container, AdSplashInteractionListener listener) {
        View box = box(container.getContext(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(box);
        MAIN.post(listener::onAdShow);
        MAIN.post(() -> {
            container.removeView(box);
            listener.onAdDismiss();
        });
    }

    public interface AdSplashInteractionListener {
        void onAdShow();

        void onAdDismiss();

        void onAdShowError(int code, String message);

        void onAdClick();
    }
}
