/*
 * Central reporting singleton: init reads the app id and channel, chooses the QA or production
 * endpoint, records package and process data, and builds the provider URIs, event store, serial
 * executor and sender that later calls rely on, so init must come before track or onLogin. track
 * and onLogin check the open switch on the caller's thread, then build each event's JSON on the
 * executor and pass it to the sender with a realtime flag. Remote config lives as JSON rows behind
 * the configs URI: setRemoteConfig inserts a row, loadRemoteConfig reads rows into RemoteConfig,
 * and non-main processes reload when that URI changes. Common properties are one shared
 * JSONObject, filled partly once and partly on each request.
 */
package qb.report.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCore {
    private Context context;
    private ProviderUris uris;
    private EventSender eventSender;
    private TaskExecutor executor;

    /**
     * mainProcessName comes from the process-name lookup, or from manifest meta-data when that
     * lookup is empty.
     */
    private String appId, channel, mainProcessName;
    /**
     * Only dateTimeFormat is created here; dayFormat starts null and is made on first use in
     * isOnInstallDay. SimpleDateFormat is not thread-safe, and both are used only inside executor
     * tasks.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dayFormat, dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean mainProcess = false;
    /**
     * Starts with RemoteConfig defaults (open, 10 s, batch 50) until a stored config is loaded.
     */
    private RemoteConfig remoteConfig = new RemoteConfig();
    /**
     * Set by the first fillDeviceProperties call so device fields are gathered only once per
     * process.
     */
    private AtomicBoolean commonPropsCollected = new AtomicBoolean(false);
    private String reportUrl = "";
    /**
     * Lets only the first track call read stored config through loadRemoteConfigOnce.
     */
    private boolean configLoaded = false;
    /**
     * Every write locks on this object, and getCommonProperties hands out this same instance.
     */
    private final JSONObject commonProperties = new JSONObject();
    /**
     * Install day as yyyy-MM-dd, empty until isOnInstallDay first computes it.
     */
    private String installDay = "";

    private ReportCore() {

    }

    public static ReportCore getInstance() {
        return ReportCoreHolder.getInstance();
    }

    /**
     * The nested holder creates the instance when the holder class is first initialized, which the
     * JVM does once.
     */
    public static final class ReportCoreHolder {
        private static final ReportCore INSTANCE = new ReportCore();

        public static ReportCore getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Reloads remote config whenever content under the configs URI changes, so a process picks up
     * config inserted by another.
     */
    public static class ConfigObserver extends ContentObserver {

        public ConfigObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getInstance().loadRemoteConfig();
            ReportLog.info("Core#getRemoteConfig: PersonContentObserer {}", selfChange);
        }
    }

    private void loadRemoteConfigOnce() {
        if (configLoaded) return;
        configLoaded = true;
        loadRemoteConfig();
    }

    /**
     * Only processes other than the main one register, with descendant URIs included; new
     * Handler() binds to the calling thread's Looper and throws if that thread has none.
     */
    private void registerConfigObserver() {
        if (!isMainProcess()) {
            Handler mHandler = new Handler();
            ConfigObserver mObserver = new ConfigObserver(mHandler);
            context.getContentResolver().registerContentObserver(uris.getConfigsUri(), true, mObserver);
        }
    }

    /**
     * Throws NullPointerException when the stored app id is empty; qa selects the QA endpoint
     * instead of production.
     */
    public void init(Context context, boolean qa) {
        final long start = System.currentTimeMillis();
        this.context = context;
        this.appId = ReportStore.getConfig().getAppId();
        this.channel = ReportStore.getConfig().getChannel();
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("AcmeReport appId do not set value.");
        }

        //  debug / release
        this.reportUrl = qa ? "https://qa.report-sdk.example/sdkdata/api/action/post" : "https://evt-data-api.report-sdk.example/sdkdata/api/action/post";
        //  初始化
        fillAppInfo(context);
        // fillAppInfo must run before this block because it stores $packageName, which is read
        // below to build the provider authority.
        PersistentLoader.initLoader(context);

        String packageName = ReportStore.getString("$packageName", "");
        this.uris = new ProviderUris(packageName);
        EventStore eventStore = new EventStore(context, uris);
        this.executor = new SerialTaskExecutor(context);
        this.eventSender = new DefaultEventSender(context, context.getContentResolver(), eventStore);

        // Lifecycle logging is registered only on API 14 and above, where the callbacks interface
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) context.getApplicationContext();
            ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
            app.registerActivityLifecycleCallbacks(tracker);
        }
        registerConfigObserver();

        //  主进程启动时发送 $start 事件
        if (this.mainProcess) {
            // Only the main process sends $start, carrying the install time from the $createTime
            // provider, or an empty string if it is unavailable.
            final Map<String, String> prop = new HashMap<>(1);
            prop.put("installTime", ReportStore.getString("$createTime", ""));
            track("$start", prop);
        }

        // Init time is measured only in debug mode; more than 40 ms also logs an error line.
        if (ReportLog.isDebugEnabled()) {
            long cost = System.currentTimeMillis() - start;
            if (cost > 40) {
                Log.e("DebugTrace", "AcmeReportSDK init Take Time(" + cost + ") > 40ms");
            }
            ReportLog.info("AcmeReportSDK init time({}ms), appId[{}] channel[{}] qaMode[{}], version[{}] mainProcessName[{}] isMainProcess[{}] ",
                    cost, appId, channel, qa, "1.0.7", mainProcessName, mainProcess);
        }
    }

    /**
     * Stores $userId at once on the calling thread, so the next common-property refresh includes
     * it, then builds a user event on the executor and always sends it as realtime. Does nothing
     * for an empty id or when reporting is closed.
     */
    public void onLogin(final String id, final Map<String, String> type) {
        if (TextUtils.isEmpty(id)) {
            ReportLog.warn("AcmeReport onLogin userId null.");
            return;
        }
        if (!isOpen()) {
            ReportLog.warn("AcmeReport onLogin not open.");
            return;
        }
        ReportStore.putString("$userId", id);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long ts = System.currentTimeMillis();
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("id", UUID.randomUUID().toString().replace("-", ""));
                    eventJson.put("ts", ts);
                    eventJson.put("type", "user");
                    eventJson.put("user_id", id);
                    // Entries from type are written after the fixed fields, so a key such as type
                    // or user_id in the map replaces them.
                    if (type != null && !type.isEmpty()) {
                        Iterator<String> it = type.keySet().iterator();
                        String key;
                        while (it.hasNext()) {
                            key = it.next();
                            eventJson.put(key, type.get(key));
                        }
                    }
                    // action_type defaults to 2; a numeric string becomes an integer ("3" becomes
                    // 3), and anything else, such as "abc", stays a string.
                    String at = eventJson.optString("action_type", "");
                    if (TextUtils.isEmpty(at)) {
                        eventJson.put("action_type", 2);
                    } else {
                        try {
                            eventJson.put("action_type", Integer.valueOf(at));
                        } catch (Exception ignore) {
                        }
                    }

                    // A numeric register_time string becomes a long; a non-numeric or absent value
                    // is left as it is.
                    String regTime = eventJson.optString("register_time", "");
                    if (!TextUtils.isEmpty(regTime)) {
                        try {
                            eventJson.put("register_time", Long.valueOf(regTime));
                        } catch (Exception ignore) {
                        }
                    }

                    // Formatted from the event's own timestamp in the default time zone.
                    eventJson.put("last_login_time", dateTimeFormat.format(new Date(ts)));
                    if (ReportLog.isDebugEnabled()) {
                        ReportLog.info("onLogin {}", eventJson.toString());
                    }
                    eventSender.send("", eventJson, true);
                } catch (JSONException e) {
                    ReportLog.error(e, "");
                }
            }
        });
    }

    /**
     * Returns early when open, interval, batch and realtime list all match the current values.
     * Otherwise memory is updated first, then a JSON row is inserted through the provider; the
     * secret is not part of that row, and realtime_event is left out when the list is null or
     * empty.
     */
    public void setRemoteConfig(boolean open, int internal, int batch, List<String> events) {
        if (this.remoteConfig.isOpen() == open
                && this.remoteConfig.getInternalSeconds() == internal
                && this.remoteConfig.getBatchSize() == batch
                && ReportUtils.listsEqual(this.remoteConfig.getRealtimeEvents(), events)
        ) {
            ReportLog.info("Core#setRemoteConfig: Not change");
            return;
        }
        this.remoteConfig.setOpen(open);
        this.remoteConfig.setInternalSeconds(internal);
        this.remoteConfig.setBatchSize(batch);
        this.remoteConfig.setRealtimeEvents(events);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("open", open);
            jsonObject.put("internal", internal);
            jsonObject.put("batch", batch);
            if (events != null && events.size() > 0) {
                JSONArray realtimeEvents = new JSONArray();
                for (int j = 0, S = events.size(); j < S; j++) {
                    realtimeEvents.put(events.get(j));
                }
                jsonObject.put("realtime_event", realtimeEvents);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportLog.info("Core#setRemoteConfig: json {}", jsonObject.toString());
        ContentValues contentValues = new ContentValues();
        // A later loadRemoteConfig feeds this row to setData, which sets the secret to empty
        // because the row has none.
        contentValues.put(ProviderUris.configColumn, jsonObject.toString());
        this.context.getContentResolver().insert(uris.getConfigsUri(), contentValues);
    }

    /**
     * Stored config is loaded once before the switch is checked, so even the first event honours
     * it; an empty event name or a closed switch drops the event without queueing.
     */
    public void track(final String event, final Map<String, String> props) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        loadRemoteConfigOnce();
        if (!isOpen()) {
            ReportLog.info("AcmeReport onTrace not open.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long ts = System.currentTimeMillis();
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("id", UUID.randomUUID().toString().replace("-", ""));
                    eventJson.put("ts", ts);
                    eventJson.put("event", event);
                    eventJson.put("type", "event");
                    eventJson.put("event_type", "action");
                    // Uses the timestamp taken when the event was built, not a later send time.
                    eventJson.put("is_first_day", isOnInstallDay(ts) ? "1" : "0");
                    if (props != null && !props.isEmpty()) {
                        eventJson.put("extra_props", new JSONObject(props));
                    }
                    if (ReportLog.isDebugEnabled()) {
                        ReportLog.info("onTrace {}", eventJson.toString());
                    }
                    // The third argument marks the event realtime when its name is in the current
                    // realtime list.
                    eventSender.send("", eventJson, getRealtimeEvents().contains(event));
                } catch (JSONException e) {
                    ReportLog.error(e, "");
                }
            }
        });
    }

    public int getBatchSize() {
        return remoteConfig.getBatchSize();
    }

    /**
     * Device fields are gathered only on the first call, network and user fields on every call;
     * the return value is the shared field itself, so later refreshes change an object a caller
     * already holds.
     */
    public JSONObject getCommonProperties() {
        fillDeviceProperties();
        fillNetworkAndUserProps();
        if (ReportLog.isDebugEnabled()) {
            ReportLog.info("commonProperties {}", commonProperties.toString());
        }
        return commonProperties;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Multiplies as long so large intervals do not overflow int: 10 s gives 10000 ms, and 3000000
     * s gives 3000000000 ms, above the int limit.
     */
    public long getInternalIntervalMillis() {
        return remoteConfig.getInternalSeconds() * 1000L;
    }

    public List<String> getRealtimeEvents() {
        return remoteConfig.getRealtimeEvents();
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    public boolean isOpen() {
        return remoteConfig.isOpen();
    }

    private void fillDeviceProperties() {

        // getAndSet flips the flag before the work, so only the first caller fills the fields,
        // even if collection then fails.
        if (commonPropsCollected.getAndSet(true)) return;

        synchronized (commonProperties) {
            try {
                commonProperties.put("$manufacturer", (null != Build.MANUFACTURER) ? Build.MANUFACTURER.trim() : "UNKNOWN");
                String model = Build.MODEL;
                if (TextUtils.isEmpty(model))
                    commonProperties.put("$model", "UNKNOWN");
                else {
                    model = model.trim();
                    commonProperties.put("$model", model);
                }
                commonProperties.put("$os", "android");
                commonProperties.put("$device_id", ReportStore.getString("$deviceId", ""));
                commonProperties.put("$os_version", (null != Build.VERSION.RELEASE) ? Build.VERSION.RELEASE : "UNKNOWN");
                commonProperties.put("$app_version", ReportStore.getString("$appVersion", ""));
                commonProperties.put("$channel", ReportStore.getString("$channel", ""));
            } catch (JSONException e) {
                ReportLog.error(e, "");
                // A JSON failure here returns before any screen size is recorded.
                return;
            }

            Display display;
            try {
                display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                int screenWidth = 0;
                int screenHeight = 0;
                // API 17 and above report the full physical size, below API 13 the older width and
                // height getters are used, and in between getSize is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point size = new Point();
                    display.getRealSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                } else {
                    Point size = new Point();
                    display.getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;
                }
                commonProperties.put("$screen_width", ReportUtils.screenWidth(rotation, screenWidth, screenHeight));
                commonProperties.put("$screen_height", ReportUtils.screenHeight(rotation, screenWidth, screenHeight));
            } catch (Exception e) {
                try {
                    if (context.getResources() != null) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        commonProperties.put("$screen_width", metrics.widthPixels);
                        commonProperties.put("$screen_height", metrics.heightPixels);
                    }
                } catch (JSONException ex) {
                    ReportLog.error(ex, "");
                }
            }
        }
    }

    /**
     * Stores the package name, version name, main-process name and main-process flag in
     * ReportStore, using empty strings when lookups fail, then registers the install-time provider
     * under $createTime.
     */
    private void fillAppInfo(Context context) {
        String packageName, versionName;
        try {
            packageName = context.getApplicationContext().getPackageName();
        } catch (final Exception e) {
            ReportLog.error(e, "Exception getting app packageName");
            packageName = "";
        }
        ReportStore.putString("$packageName", packageName);
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (final Exception e) {
            ReportLog.error(e, "Exception getting app version name");
            versionName = "";
        }
        ReportStore.putString("$appVersion", versionName);
        Bundle configBundle = null;
        try {
            ApplicationInfo appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            configBundle = appInfo.metaData;
        } catch (final PackageManager.NameNotFoundException e) {
            ReportLog.error(e, "");
        }
        // Missing meta-data becomes an empty bundle, so the lookup below returns null instead of
        // failing.
        if (null == configBundle) configBundle = new Bundle();
        mainProcessName = ReportUtils.getProcessName(context);
        ReportStore.putString("$mainProcessName", mainProcessName);
        // The meta-data value is used only when the lookup is empty; the stored $mainProcessName
        // keeps the lookup result.
        if (TextUtils.isEmpty(mainProcessName)) {
            mainProcessName = configBundle.getString("com.qb.report.android.MainProcessName");
        }
        mainProcess = ReportUtils.isMainProcess(context, mainProcessName);
        ReportStore.putString("$isMainProcess", String.valueOf(mainProcess));
        ReportStore.register("$createTime", new FirstInstallTimeStore());
    }

    /**
     * Caches the install day as yyyy-MM-dd in installDay. An install time that is unknown or
     * unformattable counts as the first day. Both sides use the default time zone. For example, an
     * install at 23:50 and an event at 00:05 fall on different days, so the event gets "0".
     */
    private boolean isOnInstallDay(long ts) {
        if (TextUtils.isEmpty(installDay)) {
            // 装机时间
            String installTime = ReportStore.getString("$createTime", "");
            if (TextUtils.isEmpty(installTime)) return true;

            if (null == dayFormat) {
                dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }
            installDay = dayFormat.format(Long.parseLong(installTime));

            if (TextUtils.isEmpty(installDay))
                return true;
        }
        try {
            if (null == dayFormat) {
                dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }
            final String day = dayFormat.format(ts);
            return installDay.equals(day);
        } catch (final Exception e) {
            ReportLog.error(e, "");
            return true;
        }
    }

    /**
     * Rewritten on every getCommonProperties call, so a new user id or network type shows up;
     * unset values become empty strings.
     */
    private void fillNetworkAndUserProps() {
        synchronized (commonProperties) {
            try {
                commonProperties.put("$network", ReportUtils.getNetworkType(context));
                commonProperties.put("$user_id", ReportStore.getString("$userId", ""));
                commonProperties.put("$ad_version", ReportStore.getString("$adVersion", ""));
                commonProperties.put("$mon_version", ReportStore.getString("$monVersion", ""));
                commonProperties.put("$task_version", ReportStore.getString("$taskVersion", ""));
                commonProperties.put("$content_version", ReportStore.getString("$contentVersion", ""));

                commonProperties.put("$country", ReportStore.getString("$country", ""));
                commonProperties.put("$ip", ReportStore.getString("$ip", ""));
                commonProperties.put("$province", ReportStore.getString("$province", ""));
                commonProperties.put("$city", ReportStore.getString("$city", ""));
            } catch (JSONException e) {
                ReportLog.error(e, "");
            }
        }
    }

    /**
     * Reads every row under the configs URI and applies each in turn; since setData replaces all
     * fields, the last non-empty, parseable row decides. Any failure, including a null context or
     * null uris before init, is logged and the current config is kept.
     */
    public void loadRemoteConfig() {
        try {
            Cursor cursor = context.getContentResolver().query(uris.getConfigsUri(), null, null, null, null);
            if (null != cursor) {
                try {
                    while (cursor.moveToNext()) {
                        String config = cursor.getString(cursor.getColumnIndex(ProviderUris.configColumn));
                        ReportLog.info("Core#getRemoteConfig: config {}", config);
                        remoteConfig.setData(config);
                        ReportLog.info("Core#getRemoteConfig: config setData {}", remoteConfig);
                    }
                } finally {
                    // Closed in finally so that an exception while reading does not leave the
                    // cursor open.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ReportLog.error(e, "");
        }
    }

    /**
     * Supplies $createTime as the package's first install time in epoch milliseconds, as a string.
     * It reads ReportCore's context, so it can only succeed after init has set that context.
     */
    public static class FirstInstallTimeStore extends ReportStore.Provider {

        private String installTime;

        private long readFirstInstallTime() {
            try {
                Context context = ReportCore.getInstance().getContext();
                PackageManager packMan = context.getPackageManager();
                PackageInfo packInfo = packMan.getPackageInfo(context.getPackageName(), 0);
                return packInfo.firstInstallTime;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0L;
        }

        /**
         * Caches the value once a non-zero time is read; a failed read returns an empty string and
         * is retried on the next call.
         */
        @Override
        public String readValue() {
            if (TextUtils.isEmpty(installTime)) {
                long installT = readFirstInstallTime();
                if (ReportLog.isDebugEnabled()) {
                    ReportLog.info("AppInstallTimeStore FirstInstallTime {}", installT);
                }
                if (installT != 0) {
                    installTime = String.valueOf(installT);
                    return installTime;
                }
            } else {
                return installTime;
            }
            return "";
        }
    }
}
