// Stand-in for the ad SDK's loaded-ad base type (com.qb.adsdk.callback.AdResponse). Every ad here is the
// same placeholder: a solid box with the word AD. storeToCache hands an unshown ad back; the next load of
// its id answers with it.
package com.qb.adsdk.callback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public abstract class AdResponse {
    private static final Map<String, AdResponse> CACHE = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final String adId;

    protected AdResponse(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public void storeToCache() {
        synchronized (CACHE) {
            CACHE.put(adId, this);
        }
    }

    /** The ad of this type stored for the id, taken out of the cache; null when there is none. */
    public static <T extends AdResponse> T takeFromCache(String adId, Class<T> type) {
        synchronized (CACHE) {
            AdResponse ad = CACHE.get(adId);
            if (!type.isInstance(ad)) return null;
            CACHE.remove(adId);
            return type.cast(ad);
        }
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** The placeholder: a grey box with the word AD, width and height in px or a LayoutParams constant. */
    static TextView box(Context context, int width, int height) {
        TextView box = new TextView(context);
        box.setText("AD");
        box.setTextSize(24);
        box.setTextColor(Color.WHITE);
        box.setBackgroundColor(Color.GRAY);
        box.setGravity(Gravity.CENTER);
        box.setMinHeight(dp(context, 90));
        box.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return box;
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A full-screen ad: the box covers the activity, shows, and is taken away again on dismiss. */
    static void showOver(Activity activity, Runnable onShow, Runnable onDismiss) {
        ViewGroup root = activity == null ? null : activity.findViewById(android.R.id.content);
        View box = root == null ? null : box(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (box != null) root.addView(box);
        MAIN.post(onShow);
        MAIN.post(() -> {
            if (box != null) root.removeView(box);
            onDismiss.run();
        });
    }
}
