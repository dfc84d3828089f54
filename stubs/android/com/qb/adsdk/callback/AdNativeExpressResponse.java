// Stand-in for the ad SDK's native (feed) ad (com.qb.adsdk.callback.AdNativeExpressResponse): show puts
// the placeholder, sized as requested, into the container; it stays until the container drops it, and a
// click on it reports a click.
package com.qb.adsdk.callback;

import android.view.View;
import android.view.ViewGroup;

public class AdNativeExpressResponse extends AdResponse {
    private final float widthDp;
    private final float heightDp;

    /** Size in dp; 0 or less: as wide as the container, as high as the placeholder needs. */
    public AdNativeExpressResponse(String adId, float widthDp, float heightDp) {
        super(adId);
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public void show(ViewGroup container, AdNativeExpressInteractionListener listener) {
        View box = box(container.getContext(),
                widthDp > 0 ? dp(container.getContext(), widthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? dp(container.getContext(), heightDp) : ViewGroup.LayoutParams.WRAP_CONTENT);
        box.setOnClickListener(v -> listener.onAdClick());
        container.removeAllViews();
        container.addView(box);
        MAIN.post(listener::onAdShow);
    }

    public interface AdNativeExpressInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdDismiss(AdNativeExpressResponse ad);

        void onAdShowError(int code, String message);
    }
}
