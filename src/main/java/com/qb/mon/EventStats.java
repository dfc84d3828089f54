package com.qb.mon;

import com.umeng.analytics.MobclickAgent;

/**
 * Analytics events of the lock-screen SDK, handed to UMeng.
 */
public final class EventStats {
    private EventStats() {
    }

    public static void onEvent(String eventId) {
        MobclickAgent.onEvent(AppHolder.getContext(), eventId);
    }
}
