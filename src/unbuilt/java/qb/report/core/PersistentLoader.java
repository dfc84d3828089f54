/*
 * Holds one process-wide SharedPreferences future and hands out config stores built on it.
 * initLoader must run before getStore, which throws otherwise; getStore returns null for an empty
 * name and for any name other than the configuration key.
 */
package qb.report.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.Future;

public class PersistentLoader {
    private static volatile PersistentLoader instance = null;
    /**
     * Static, so every store from getStore wraps the same preferences future.
     */
    private static Future<SharedPreferences> preferences;

    private PersistentLoader(Context context) {
        Context appContext = context.getApplicationContext();
        preferences = new PreferencesLoader().load(context, "com.qb.report.data");
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    public static PersistentLoader initLoader(Context context) {
        if (instance == null) {
            instance = new PersistentLoader(context);
        }
        return instance;
    }

    public static ConfigStore getStore(String config) {
        if (instance == null) {
            throw new RuntimeException("you should call 'PersistentLoader.initLoader(Context)' first");
        }
        if (TextUtils.isEmpty(config)) return null;
        ConfigStore store = null;
        switch (config) {
            case "qb_report_configuration":
                store = new PreferencesStore(preferences);
                break;
        }
        return store;
    }
}
