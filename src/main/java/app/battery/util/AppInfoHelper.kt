/*
 * Gathers per-app, memory and battery figures for the app's cleaning and battery screens, and
 * formats sizes, times and colors for display. scanInstalledApps drives the main flow. It walks
 * every installed package, takes the apk size from the file and the cache size from
 * queryCacheSize, and passes some packages to CleanManager as cache entries. It reports progress
 * through ProgressCallback, then gives CleanManager the sorted user-app list and reads back its
 * running-app list to finish the progress. getRecentUsageApps and getPowerDetailItems build
 * display lists from usage statistics and from the battery's remaining capacity. The object keeps
 * no state of its own, and shared results live in CleanManager.
 */
package app.battery.util

import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageStats
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.activity.CleanManager
import app.config.IntentKeys
import app.remote.model.AppInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qb.battery.App
import com.qb.battery.R
import android.content.pm.IPackageStatsObserver
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Random
import java.util.UUID
import java.util.concurrent.CountDownLatch

object AppInfoHelper {


    /**
     * Stores the reported cacheSize in slot 0 of the array it was given, then counts [done] down.
     */
    private class PackageStatsObserver(private val cache: LongArray) : IPackageStatsObserver.Stub() {
        /**
         * Lets queryCacheSize block in await until onGetStatsCompleted has stored the size.
         */
        val done = CountDownLatch(1)
        override fun onGetStatsCompleted(pStats: PackageStats, succeeded: Boolean) {
            cache[0] = pStats.cacheSize
            done.countDown()
        }
    }

    /**
     * Subclassing TypeToken keeps the generic map type at runtime, so Gson builds a
     * String-to-String map instead of treating the type as raw.
     */
    class StringMapTypeToken : TypeToken<Map<String, String>?>()

    class LinkedMapTypeToken : TypeToken<LinkedHashMap<String, String>?>()

    /**
     * scanInstalledApps passes percent as a fraction rather than a 0 to 100 value, and totalSize
     * as a running byte total.
     */
    interface ProgressCallback {
        fun onProgress(percent: Float, totalSize: Long)
    }

    /**
     * 获取缓存
     */
    private fun queryCacheSize(context: Context, packageName: String): Long {
        // One-element array so PackageStatsObserver can write into it. It stays 0 when every
        // lookup fails, and scanInstalledApps treats 0 as no result.
        val cacheSizeArray = longArrayOf(0L)
        val pm = context.packageManager
        // Above API 26 the size comes from StorageStatsManager for the app's storage volume and
        // uid. Older releases reach the hidden getPackageSizeInfo by reflection and wait for its
        // answer, and any reflection failure is swallowed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val storageStatsManager =
                context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            try {
                val info: ApplicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0)
                //获取该内存管控上面的设备信息//属于哪个盘
                val uuid: UUID = info.storageUuid
                // 通过UID进行目标APP内存信息获取
                val storageStats =
                    storageStatsManager.queryStatsForUid(uuid, info.uid) //获取存储空间使用信息
                // 缓存大小
                cacheSizeArray[0] = storageStats.cacheBytes
            } catch (e: Exception) {
                // A failure here, such as getApplicationInfo throwing for an unknown package,
                // leaves slot 0 at 0.
                e.printStackTrace()
            }
        } else {
            val method: Method
            try {
                method = pm.javaClass.getMethod(
                    "getPackageSizeInfo",
                    String::class.java,
                    IPackageStatsObserver::class.java
                )
                val observer = PackageStatsObserver(cacheSizeArray)
                method.invoke(pm, packageName, observer)
                // Blocks the calling thread, so on these releases scanInstalledApps waits for each
                // package in turn.
                observer.done.await()
            } catch (e: IllegalAccessException) {
            } catch (e: InvocationTargetException) {
            } catch (e: NoSuchMethodException) {
            }
        }
        return cacheSizeArray[0]
    }

    /***
     * 获取设备可用内存
     */
    private fun getAvailableMemory(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        // availMem is free RAM as ActivityManager reports it, not free storage.
        am.getMemoryInfo(mi)
        // 当前系统的可用内存
        return mi.availMem
    }

    private fun getUsedMemory(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Used RAM is total minus available, e.g. 4 GiB total with 1.5 GiB available gives 2.5
        // GiB.
        return mi.totalMem - mi.availMem
    }

    private fun formatUsageTime(baseNumber: Int): String {
        val currentLevel = BatteryInfo.getLevel(App.instance)
        val scale = BatteryInfo.getScale(App.instance)
        val batteryCapacity = BatteryInfo.getBatteryCapacity(App.instance)
        // Scales the full capacity by the charge fraction. With integer values, capacity 4500,
        // level 50 and scale 100 give 2250.
        val remainingCapacity = batteryCapacity * currentLevel / scale
        // A larger baseNumber yields a shorter time. With the 2250 above, 200 gives hour 11, and
        // the remainder 50 gives (50 / 200 * 60) = 15 minutes.
        val hour = remainingCapacity / baseNumber
        // Above 24 hours the day format is used and minutes are dropped, e.g. hour 30 becomes 1
        // day and 6 hours.
        if (hour > 24) {
            val day = hour / 24
            val hourDay = hour % 24
            return String.format(
                ResourceHelper.resolve(R.string.battery_power_detail_time_day),
                day,
                hourDay
            )
        } else {
            val min = remainingCapacity % baseNumber
            val minutes = (min / baseNumber.toDouble() * 60).toInt()
            return String.format(
                ResourceHelper.resolve(R.string.battery_power_detail_time_hour),
                hour,
                minutes
            )
        }
    }

    private fun createAppItem(appName: String?, appIcon: Drawable?, time: String): AppInfo {
        val appItem = AppInfo()
        appItem.appName = appName
        appItem.icon = appIcon
        appItem.totalTimeInForegroundStr = time
        return appItem
    }

    private object LastUpdateComparator : Comparator<AppInfo> {
        override fun compare(b1: AppInfo, b2: AppInfo): Int {
            // b2 is compared before b1, so the most recently updated apps sort first.
            return b2.lastUpdateTime.compareTo(b1.lastUpdateTime)
        }
    }

    private object ForegroundTimeComparator : Comparator<AppInfo> {
        override fun compare(b1: AppInfo, b2: AppInfo): Int {
            // Descending order, so the longest total foreground time comes first.
            return b2.totalTimeInForeground.compareTo(b1.totalTimeInForeground)
        }
    }

    private fun sortByLastUpdate(unSortList: MutableList<AppInfo>) {
        unSortList.sortWith(LastUpdateComparator)
    }

    private fun sortByForegroundTime(unSortList: MutableList<AppInfo>) {
        unSortList.sortWith(ForegroundTimeComparator)
    }

    /**
     * Expects a JSON object whose values are themselves JSON strings of string maps, so two parses
     * are needed. A missing key gives "" because Gson returns null for null input. A missing
     * valueKey gives null. Any parse error is caught and also gives "".
     */
    fun getConfigValue(key: String, valueKey: String): String? {
        try {
            var config: String? = BatteryPreferences.APP_CONFIG
            // BatteryPreferences.APP_CONFIG is read first; IntentKeys.ConfigStore is used only when
            // that is empty.
            if (TextUtils.isEmpty(config)) {
                config = IntentKeys.ConfigStore.getConfigJson()
            }
            if (!TextUtils.isEmpty(config)) {
                val gson = Gson()
                val data: MutableMap<String, String> = gson.fromJson(config, StringMapTypeToken().type)
                val valueJson = data[key]
                val value: LinkedHashMap<String, String>? =
                    gson.fromJson(valueJson, LinkedMapTypeToken().type)
                if (value != null) {
                    return value[valueKey]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun formatSize(length: Long): String? {
        var result: String? = null
        val sum: String?
        if (length >= 1 * 1024 * 1024 * 1024) {
            val format = (length.toFloat() / (1 * 1024 * 1024 * 1024)).toString()
            val index: Int = format.indexOf(".")
            // Appending "000" makes sure two digits follow the point. For example, 1536 bytes in
            // the KB branch gives "1.5" and then "1.5000", the point is at index 1, and
            // substring(0, 4) yields "1.50KB".
            sum = (format + "000").substring(0, index + 3) + "GB"
        } else if (length >= 1 * 1024 * 1024) {
            val f = (length.toFloat() / (1 * 1024 * 1024)).toString()
            val index: Int = f.indexOf(".")
            sum = (f + "000").substring(0, index + 3) + "MB"
        } else if (length >= 1 * 1024) {
            val f = (length.toFloat() / (1 * 1024)).toString()
            val index: Int = f.indexOf(".")
            sum = (f + "000").substring(0, index + 3) + "KB"
        } else if (length < 1 * 1024) {
            sum = length.toString() + "B"
        } else {
            sum = result
        }
        return sum
    }

    /**
     * 获取格式化的文件大小
     * @param fileSize 文件的字节大小
     * @return 带单位的字符串，如：12.32MB
     */
    fun formatFileSize(fileSize: Long): String {
        var size = fileSize.toFloat()

        val scale: Long
        val unit: String

        //SDK24之后，使用1000作为基数（1K=1000B）否则（1K=1024B）
        scale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 1000 else 1024
        val suffixArr = arrayOf("B", "KB", "MB", "GB")
        // Unlike formatSize, the value is rounded by DecimalFormat, which uses the default
        // locale's decimal separator. For example, 1,500,000 bytes gives "1.50MB" with base 1000,
        // and "1.43MB" with base 1024.
        if (fileSize < scale) {
            unit = suffixArr[0]
        } else if (fileSize < (scale * scale)) {
            unit = suffixArr[1]
            size = size * 1.0f / scale
        } else if (fileSize < (scale * scale * scale)) {
            unit = suffixArr[2]
            size = size * 1.0f / (scale * scale)
        } else {
            unit = suffixArr[3]
            size = size * 1.0f / (scale * scale * scale)
        }

        //格式化保留两位小数
        return DecimalFormat("0.00").format(size) + unit
    }

    fun scanInstalledApps(context: Context, callback: ProgressCallback?) {
        val pm = context.getPackageManager()
        val packageInfos = pm.getInstalledPackages(0)
        val installedApps: ArrayList<AppInfo> = ArrayList()
        val systemApps: MutableList<AppInfo> = ArrayList()

        // Both memory figures are read once before the loop and passed to
        // CleanManager.initInstalledApps afterwards.
        val totalMemory = getTotalMemory(context)
        val availableMemory = getAvailableMemory(context)
        var cacheSum: Long = 0
        //已用内存的20%，作为进度累加的阈值
        val baseProgressSize = (getUsedMemory(context) * 0.2f).toLong()
        var index = 0

        var curProgressSumSize: Long = 0
        if (packageInfos.size > 0) {
            // The first progress phase divides by the package count capped at 60.
            val totalTask = Math.min(packageInfos.size, 60)
            // gap is between 5 and 9. It sets both the stride between packages offered as cache
            // entries and the most entries CleanManager's cache list may hold before adding stops.
            val gap: Int = Random().nextInt(5) + 5
            for (info in packageInfos) {
                val packageName = info.packageName
                val lastUpdate = info.lastUpdateTime
                val appIcon = info.applicationInfo.loadIcon(pm)
                val appName = info.applicationInfo.loadLabel(pm).toString()
                val apkPath = info.applicationInfo.sourceDir
                val file = File(apkPath)
                val apkSize = file.length()
                var cacheSize = queryCacheSize(context, packageName)
                val f: Float = Random().nextFloat()
                // A zero result from queryCacheSize is replaced by the apk size times a random
                // factor in [0.5, 1.5), e.g. a 10 MB apk with f = 0.3 gives 8 MB.
                cacheSize = if (cacheSize == 0L) (apkSize * (0.5f + f)).toLong() else cacheSize
                val app = AppInfo()
                app.packageName = packageName
                app.lastUpdateTime = lastUpdate
                app.icon = appIcon
                app.appName = appName
                app.apkFile = apkPath
                app.apkSize = apkSize
                app.cacheSize = (cacheSize)
                // Only indexes 0, gap, 2*gap and so on qualify. With gap 7 and an empty list, at
                // most 7 entries are added and their sizes summed into cacheSum.
                if (index % gap == 0 && cacheSize > 0 && CleanManager.getCacheData().mCacheList.size < gap) {
                    cacheSum += cacheSize
                    CleanManager.addCacheApp(app)
                }
                index++

                if (callback != null) {
                    // The total grows by each apk size only while it is below cacheSum plus 20% of
                    // used RAM. It then stops growing, so it can pass that limit by at most one
                    // apk size.
                    curProgressSumSize += (if (curProgressSumSize < cacheSum + baseProgressSize) apkSize else 0)
                    callback.onProgress(index * 1.0f / totalTask, curProgressSumSize)
                }
                // This app's own package is left out of both lists, even though it is a user app.
                if (info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                    //这是系统的应用程序
                    app.isUserApp = false
                    systemApps.add(app)
                } else {
                    app.isUserApp = true
                    //这是用户安装的应用程序
                    if (packageName != getSelfPackageName(context)) {
                        installedApps.add(app)
                    }
                }
            }
        }
        // When the scan finds at most one user app, the system apps are appended so the list
        // passed on still has entries.
        if (installedApps.size <= 1 && systemApps.size > 0) {
            installedApps.addAll(systemApps)
        }

        //最近更新在前面
        sortByLastUpdate(installedApps)
        // The running-app list is read only after CleanManager has received this scan's app list
        // and memory figures.
        CleanManager.initInstalledApps(installedApps, totalMemory, availableMemory)
        var appSum = 0L
        val runningAppData = CleanManager.getRunningAppData()
        val to = runningAppData.mAppList.size
        // Second progress phase: each running app's memorySize is added to the running total. With
        // an empty running list, no further progress is reported.
        for (i in 0 until to) {
            val next: AppInfo = runningAppData.mAppList[i]
            appSum += next.memorySize
            if (callback != null) {
                curProgressSumSize += next.memorySize
                if (i == to - 1) {
                    // On the last running app the total is reset to cacheSum + appSum, so the
                    // final reported size is the chosen cache plus running-app memory.
                    curProgressSumSize = cacheSum + appSum
                }
                val progress = 1f * (i + 1) / to
                if (progress > 0.6f) {
                    callback.onProgress(progress, curProgressSumSize)
                }
            }
        }
    }

    /**
     * Returns the package name from this app's own PackageInfo, or "" if the lookup throws.
     */
    fun getSelfPackageName(context: Context): String {
        var selfPackageName = ""
        try {
            //获取包管理者对象
            val pkginfo: PackageInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            //参数一表示要获取指定的包名信息,就是要获取哪个应用程序的信息
            //0代表要获取基本信息
            selfPackageName = pkginfo.packageName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return selfPackageName
    }

    fun getRecentUsageApps(): ArrayList<AppInfo> {
        val outList: ArrayList<AppInfo> = arrayListOf()
        val c = Calendar.getInstance()
        val end = c.timeInMillis
        // Moving DAY_OF_WEEK back by 2 shifts the calendar back two days, so the window covers the
        // last 48 hours.
        c.add(Calendar.DAY_OF_WEEK, -2)
        val start = c.timeInMillis
        val manager =
            App.instance.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val usageStats: Map<String, UsageStats> = manager.queryAndAggregateUsageStats(start, end);
        for ((_, value) in usageStats) {
            // Apps with under one second of foreground time, or with an empty package name, are
            // skipped.
            if (value.totalTimeInForeground >= 1000) {
                if (!TextUtils.isEmpty(value.packageName)) {
                    if (value.packageName != getSelfPackageName(App.instance)) {
                        val appInfo = DeviceUtils.getAppInfo(value.packageName)
                        // Packages for which DeviceUtils returns no app name are left out of the
                        // list.
                        if (!TextUtils.isEmpty(appInfo.appName)) {
                            appInfo.packageName = (value.packageName)
                            appInfo.totalTimeInForeground = (value.totalTimeInForeground)
                            appInfo.totalTimeInForegroundStr = (
                                    TimeFormatter.formatDuration(
                                        value.totalTimeInForeground
                                    )
                                    )
                            outList.add(appInfo)
                            LogWriter.write(value.totalTimeInForeground.toString())
                            LogWriter.write(
                                DeviceUtils.getAppInfo(value.packageName).appName + "运行时长：" +
                                        TimeFormatter.formatDuration(value.totalTimeInForeground)
                            )
                        }
                    }
                }
            }
        }
        // Longest foreground time first, using ForegroundTimeComparator.
        sortByForegroundTime(outList)
        return outList
    }

    fun getTotalMemory(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return (mi.totalMem)
    }

    /**
     * Builds five fixed rows, each showing the remaining battery turned into time by
     * formatUsageTime with its own baseNumber. With 2250 remaining, 200 gives 11 h 15 min and 660
     * gives 3 h 24 min.
     */
    fun getPowerDetailItems(): ArrayList<AppInfo> {
        val outList: ArrayList<AppInfo> = arrayListOf()
        val standbyIcon: Drawable =
            ContextCompat.getDrawable(App.instance, R.drawable.ic_power_detail_standby)!!
        outList.add(createAppItem("待机", standbyIcon, formatUsageTime(200)))
        //1
        val phoneIcon: Drawable =
            ContextCompat.getDrawable(App.instance, R.drawable.ic_power_detail_phone)!!
        outList.add(createAppItem("电话", phoneIcon, formatUsageTime(260)))
        //2
        val musicIcon: Drawable =
            ContextCompat.getDrawable(App.instance, R.drawable.ic_power_detail_music)!!
        outList.add(createAppItem("听音乐", musicIcon, formatUsageTime(250)))
        //3
        val movieIcon: Drawable =
            ContextCompat.getDrawable(App.instance, R.drawable.ic_power_detail_movie)!!
        outList.add(createAppItem("看电影", movieIcon, formatUsageTime(330)))
        //4
        val gameIcon: Drawable =
            ContextCompat.getDrawable(App.instance, R.drawable.ic_power_detail_game)!!
        outList.add(createAppItem("玩游戏", gameIcon, formatUsageTime(660)))
        return outList
    }

    fun getMemoryInUse(context: Context): Long {
        // Gives the same value as getUsedMemory but is public.
        return getTotalMemory(context) - getAvailableMemory(context)
    }

    /**
     * Counts every package without FLAG_SYSTEM, including this app, which scanInstalledApps leaves
     * out.
     */
    fun countUserApps(context: Context): Int {
        val pm = context.getPackageManager()
        val packageInfos = pm.getInstalledPackages(0)
        var count = 0
        for (packageInfo in packageInfos) {
            if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                //这是系统应用

            } else {
                //这是安装应用
                count++
            }
        }
        return count;
    }

    /**
     * Interpolates each ARGB channel linearly, so fraction 0 gives startValue and 1 gives
     * endValue. Each step is truncated by toInt: 0.5 between 0xFF000000 and 0xFFFFFFFF gives
     * 0xFF7F7F7F. The and 0xff masks undo the sign bits that shr carries in.
     */
    fun blendColor(fraction: Float, startValue: Int, endValue: Int): Int {
        val fromA: Int = startValue shr 24 and 0xff
        val fromR: Int = startValue shr 16 and 0xff
        val fromG: Int = startValue shr 8 and 0xff
        val fromB: Int = startValue and 0xff

        val toA: Int = endValue shr 24 and 0xff
        val toR = endValue shr 16 and 0xff
        val toG = endValue shr 8 and 0xff
        val toB = endValue and 0xff

        return ((fromA + (fraction * (toA - fromA)).toInt()) shl 24) or
                ((fromR + (fraction * (toR - fromR)).toInt()) shl 16) or
                ((fromG + (fraction * (toG - fromG)).toInt()) shl 8) or
                (fromB + (fraction * (toB - fromB)).toInt())
    }
}
