package com.qb.mon;

import android.content.Context;

/**
 * dp to px for the lock-screen SDK.
 */
public final class DimenUtil {
    private DimenUtil() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
