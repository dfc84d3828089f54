/*
 * Groups device and app queries used across the app: brightness writes, manufacturer checks,
 * usage-access checks, package and manifest lookups, a device ID and activity navigation. Most
 * methods catch exceptions and return a default value such as 0, false, an empty string or a bare
 * AppInfo instead of throwing. getDeviceId keeps state through BatteryPreferences and calls
 * UTDevice only after privacy is agreed. Methods without a context parameter use App.instance.
 */
package app.battery.util

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.WindowManager
import app.activity.ActivityStack
import app.remote.model.AppInfo
import com.qb.battery.App
import com.qb.battery.module.home.ui.MainActivity
import com.qb.battery.module.home.ui.SplashActivity
import com.ut.device.UTDevice

/**
 * 设备特性、Manifest 元数据、UI 显隐与杂项系统操作集中于此。
 */
object DeviceUtils {

    /**
     * Returned by getDeviceId before privacy is agreed; after agreement a stored value equal to it
     * is treated as missing and replaced.
     */
    const val UNKNOWN_ID = "ffffffffffffffffffffffff"

    private val app: App get() = App.instance



    /**
     * Switches to manual mode and notifies observers of the brightness URI; unlike
     * setScreenBrightness, a failing write here is not caught and reaches the caller.
     */
    fun setAutoBrightnessOff(context: Context) {
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        context.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null)
    }

    fun setScreenBrightness(activity: Activity, brightness: Int) {
        try {
            Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val lp: WindowManager.LayoutParams = activity.window.attributes
        // Scales 0 to 255 into the window's 0 to 1 range: 128 gives about 0.5, and 0 or below
        // gives -1, which leaves the window following the system brightness.
        lp.screenBrightness = if (brightness > 0) brightness / 255.0f else -1f
        activity.window.attributes = lp
    }

    // ---- Device checks ----

    fun isXiaomi(): Boolean =
        Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

    /**
     * Like the checks around it, this compares Build.MANUFACTURER ignoring case.
     */
    fun isHuawei(): Boolean =
        Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    fun isVivo(): Boolean =
        Build.MANUFACTURER.equals("vivo", ignoreCase = true)

    fun isOppo(): Boolean =
        Build.MANUFACTURER.equals("OPPO", ignoreCase = true)

    // ---- Guide visibility ----

    fun isUsageAccessGrantedOrUnavailable(context: Context): Boolean {
        // False only when a usage-access settings screen exists and the op is not allowed.
        return checkUsageStatsOp(context) || !hasUsageAccessSettings(context)
    }

    fun isMainActivityInStack(): Boolean {
            val activity = MainActivity.getInstance() ?: return false
            return ActivityStack.containsActivity(activity)!!
        }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode or any exception gives false.
     */
    fun checkUsageStatsOp(context: Context): Boolean {
        var isGranted = false
        try {
            val app = context.packageManager.getApplicationInfo(context.packageName, 0)
            val appops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, app.uid, app.packageName)
            isGranted = mode == AppOpsManager.MODE_ALLOWED
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return isGranted
    }

    /**
     * Always false below Lollipop or when the activity query fails.
     */
    fun hasUsageAccessSettings(context: Context): Boolean {
        val handlers = arrayListOf<ResolveInfo>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val packageManager = context.packageManager
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            val list = arrayListOf<ResolveInfo>()
            try {
                list.addAll(packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (list.size > 0) handlers.addAll(list)
        }
        return handlers.size > 0
    }

    // ---- Manifest / app info ----

    fun getAppInfo(packageName: String): AppInfo {
        val appInfo = AppInfo()
        try {
            val pm = app.packageManager
            val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val label = pm.getApplicationLabel(info)
            val icon = pm.getApplicationIcon(info)
            // An app is a user app when FLAG_SYSTEM is clear.
            appInfo.isUserApp = (info.flags and ApplicationInfo.FLAG_SYSTEM) == 0
            appInfo.appName = label.toString()
            appInfo.icon = icon
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return appInfo
    }

    /** 已同意隐私政策时读取并缓存 UTDID，否则退回缓存值或默认 ID。 */
    fun getDeviceId(context: Context?): String {
        val prefs = BatteryPreferences.instance
        var deviceId = prefs.deviceId
        // Once agreed, an empty or sentinel ID is fetched from UTDevice.getUtdid and persisted;
        // before agreement a stored ID is returned as is, and an empty one becomes UNKNOWN_ID
        // without being saved.
        if (prefs.isPrivacyAgreed) {
            if (TextUtils.isEmpty(deviceId) || UNKNOWN_ID == deviceId) {
                deviceId = UTDevice.getUtdid(context)
                prefs.deviceId = deviceId
            }
        } else if (TextUtils.isEmpty(deviceId)) {
            deviceId = UNKNOWN_ID
        }
        return deviceId
    }

    fun getMetaDataString(context: Context, key: String?): String? {
        var value: String? = null
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // A missing key gives null from the bundle, while a failed package lookup gives an
            // empty string.
            value = appInfo.metaData.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            value = ""
        }
        return value
    }

    fun getVersionName(context: Context): String? {
        var vName: String? = null
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            vName = pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            vName = ""
        }
        return vName
    }

    // ---- Brightness ----

    fun getScreenBrightness(context: Context): Int {
        var brightness = 0
        try {
            brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return brightness
    }

    // ---- Dimensions ----

    fun getDimenOffset(resId: Int): Int = app.resources.getDimensionPixelOffset(resId)

    // ---- Restart ----

    fun restartToSplash(activity: Activity) {
        val intent = Intent(activity, SplashActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task before the splash
        // screen starts.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    // ---- Activity helper ----

    fun startMainActivity(activity: Activity) {
        // No flags are set, so only the calling activity is finished and any activities below it
        // stay in the task.
        val intent = Intent(activity, MainActivity::class.java)
        activity.startActivity(intent)
        activity.finish()
    }
}
