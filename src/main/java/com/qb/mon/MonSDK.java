package com.qb.mon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.base.core.feature.lock.LockerActivity;

/**
 * The lock-screen SDK: once init ran, every screen off opens the lock screen (LockerActivity).
 */
public final class MonSDK {
    private static Context registeredContext;
    private static String appUsingReason;

    private MonSDK() {
    }

    /**
     * Registers for screen off once per application; later calls with the same application do nothing.
     */
    public static synchronized void init(Context context, MonParam param) {
        Context appContext = context.getApplicationContext();
        if (appContext == registeredContext) {
            return;
        }
        registeredContext = appContext;
        AppHolder.setContext(appContext);
        LogUtil.log("MonSDK#init appId=" + param.appId + " channel=" + param.channel + " qaMode=" + param.qaMode);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    context.startActivity(new Intent(context, LockerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Why the user is in the app at the moment (e.g. "wallpaper" while the wallpaper is being set).
     */
    public static void setAppUsingReason(String reason) {
        appUsingReason = reason;
        LogUtil.log("MonSDK#setAppUsingReason " + appUsingReason);
    }
}
