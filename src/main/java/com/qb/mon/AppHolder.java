package com.qb.mon;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The application context the lock-screen SDK was initialised with (MonSDK.init).
 */
public final class AppHolder {
    private static Context context;

    private AppHolder() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Width in dp of content that keeps marginDp to each screen edge.
     */
    public static int contentWidth(int marginDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density) - marginDp * 2;
    }
}
