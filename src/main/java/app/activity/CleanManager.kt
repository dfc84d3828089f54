/*
 * Keeps one shared, in-memory set of cleaning data: the installed app list, a running-app
 * snapshot, cache info and two configs. initInstalledApps must run first. It stores the list and
 * builds a RunningAppData from a random slice of it, with memory sizes drawn as a random share of
 * used memory. refreshCleanData then redraws both the running-app and cache data from the same
 * list, reusing the used, clean and cache sizes already stored. totalSize adds up whatever per-app
 * sizes the current data holds.
 */
package app.activity

import android.text.TextUtils
import com.qb.adsdk.AdSdk
import app.remote.model.AppInfo
import app.remote.model.AppVersionEntity
import app.remote.model.CacheInfo
import app.remote.model.RunningAppData
import java.util.ArrayList
import java.util.Random

object CleanManager {
    private var runningAppData: RunningAppData? = null;
    private var cacheData: CacheInfo? = null;
    /**
     * Stored by reference from initInstalledApps. Running and cache lists hold the same AppInfo
     * objects, so sizes written to them also show through this list.
     */
    private var installedApps: ArrayList<AppInfo>? = null;
    private var cleanConfig: AppVersionEntity? = null;

    // Rebuilds randomized running-app and cache data from the installed app list.
    private fun generateCleanData(usedMemorySize: Long, cleanMemorySize: Long, cleanCacheSize: Long) {
        // Gives 6 to 11. When the installed list is not larger than that, a count of 1 to
        // maxApps-1 is drawn instead, so the range never covers the whole list (with one app or
        // none, a count of 1 from index 0, which copies no app).
        val maxAppCount = maxOf(6, Random().nextInt(12));
        val maxApps = installedApps!!.size;
        val appCount =
            if (maxAppCount < maxApps) maxAppCount else maxOf(1, Random().nextInt(maxOf(1, maxApps)));
        val remain = maxApps - appCount;
        // startIndex falls in 0..remain-1, so endIndex stays at most maxApps-1. For example, with
        // 10 apps and 6 running, remain is 4, start is 0 to 3 and end is 6 to 9. With no apps,
        // remain is -1 and maxOf keeps nextInt's bound positive.
        val startIndex = Random().nextInt(maxOf(1, remain));
        val endIndex = startIndex + appCount;
        // A new object replaces the old one, so mTotalMemorySize set by initInstalledApps is not
        // carried over.
        val runningAppData = RunningAppData();
        runningAppData.mInstalledIndex = startIndex;
        runningAppData.mRunningAppSize = appCount;
        runningAppData.mAppList = copyAppRange(startIndex, endIndex);
        // Gives a fraction from 0.20 to 0.29. For example, 4,000,000,000 used bytes × 0.25 =
        // 1,000,000,000, split over 8 apps gives perAppSize 125,000,000.
        val percent = (Random().nextInt(10) + 20) / 100.0f;
        val totalSize = (usedMemorySize * percent).toLong();
        // appCount is at least 1, so this never divides by zero. It uses appCount even when
        // copyAppRange returned fewer apps.
        val perAppSize = totalSize / appCount;
        runningAppData.mMemorySize = totalSize;
        runningAppData.mMemoryPercent = percent;
        runningAppData.mUsedMemorySize = usedMemorySize;
        runningAppData.mCleanMemorySize = cleanMemorySize;
        val appSize = runningAppData.mAppList.size;
        for (i in 0 until appSize) {
            // Each app gets 0.5 to 1.5 times perAppSize, so the per-app sizes need not add up to
            // mMemorySize.
            val rate = Random().nextFloat() + 0.5f;
            runningAppData.mAppList[i].memorySize = (perAppSize * rate).toLong();
        }
        setRunningAppData(runningAppData);
        val inMaxAppCount = Random().nextInt(5) + 5;
        // Takes 5 to 9 apps, or size-1 when the list is no larger. For example, 7 apps and a draw
        // of 8 give 6 apps starting at index 0. With 0 or 1 apps the count is -1 or 0 and nothing
        // is copied.
        var cacheAppCount =
            if (inMaxAppCount < installedApps!!.size) inMaxAppCount else installedApps!!.size - 1;
        // Replaces the whole CacheInfo, so apps added through addCacheApp are dropped.
        cacheData = CacheInfo().also {
            it.mCleanSize = cleanCacheSize;
            // The bound size-cacheAppCount is 1 or more in both branches, so nextInt does not
            // throw.
            val cacheStart = Random().nextInt(installedApps!!.size - cacheAppCount);
            it.mCacheList = copyAppRange(cacheStart, cacheStart + cacheAppCount);
        };
    }

    /**
     * Returns the same AppInfo objects from installedApps[start, end). The list is empty when
     * installedApps is null, when end is not below its size, or when end is not above start.
     */
    private fun copyAppRange(start: Int, end: Int): ArrayList<AppInfo> {
        val result = arrayListOf<AppInfo>();
        if (installedApps != null && installedApps!!.size > end && end > start) {
            for (i in start until end) {
                result.add(installedApps!![i]);
            }
        }
        return result;
    }

    /**
     * Served by getConfigJson until setConfigJson stores a non-empty string. Each top-level value
     * is a JSON object written as a string, so it needs a second parse.
     */
    private var configJson = """{
    "memory16G": "{\"garbage\":\"70\",\"scanIntervalTime\":\"20\",\"videoPresetMin\":\"0.2\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"advertisementPresetMax\":\"3\",\"scanTimes\":\"10\"}",
    "memory12G": "{\"garbage\":\"70\",\"scanIntervalTime\":\"20\",\"videoPresetMin\":\"0.2\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"advertisementPresetMax\":\"3\",\"scanTimes\":\"10\"}",
    "memory8G": "{\"advertisementPresetMax\":\"3\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMin\":\"0.2\",\"scanIntervalTime\":\"2\",\"garbage\":\"70\",\"scanTimes\":\"2\",\"videoPresetMax\":\"5\"}",
    "memory6G": "{\"scanTimes\":\"4\",\"advertisementPresetMax\":\"3\",\"scanIntervalTime\":\"2\",\"garbage\":\"70\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"videoPresetMin\":\"0.2\"}",
    "memory4G": "{\"garbage\":\"70\",\"scanIntervalTime\":\"20\",\"videoPresetMin\":\"0.2\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"advertisementPresetMax\":\"3\",\"scanTimes\":\"10\"}",
    "memory2G": "{\"garbage\":\"70\",\"scanIntervalTime\":\"20\",\"videoPresetMin\":\"0.2\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"advertisementPresetMax\":\"3\",\"scanTimes\":\"10\"}",
    "suggestionTags": "{\"t3\":\"加速效果不佳\",\"t4\":\"其它\",\"t1\":\"清理不彻底\",\"t2\":\"闪退/崩溃\"}",
    "memory3G": "{\"garbage\":\"70\",\"scanIntervalTime\":\"20\",\"videoPresetMin\":\"0.2\",\"advertisementPresetMin\":\"0.5\",\"videoPresetMax\":\"5\",\"advertisementPresetMax\":\"3\",\"scanTimes\":\"10\"}",
    "systemGarbage": "{\"minGarbage\":\"5\",\"maxGarbage\":\"10\"}",
    "autoScanInterval": "{\"mobileAcceleration\":\"30\",\"redEnvelopesAcceleration\":\"30\",\"videoClean\":\"30\"}",
    "cacheGarbage": "{\"256gPreset\":\"5\",\"128gPreset\":\"10\",\"512gPreset\":\"5\",\"32gPreset\":\"30\",\"64gPreset\":\"20\"}"
}""";


    fun isAdEnabled(): Boolean {
        return AdSdk.getInstance().isAdEnabled();
    }

    fun getInstalledApps(): ArrayList<AppInfo> {
        var inMaxCount = installedApps?.size ?: 0;
        // Draws a bound of 20 to 29. A list above it comes back as a shallow copy, otherwise as
        // the stored list itself. Lists of 20 or fewer apps always share, 30 or more always copy,
        // and 21 to 29 depend on the draw. Both paths return every app, and both throw if
        // initInstalledApps has not run.
        val outMaxCount = maxOf(20, Random().nextInt(30));
        if (inMaxCount > outMaxCount) {
            val lists = arrayListOf<AppInfo>();
            for (app in installedApps!!) {
                lists.add(app);
            }
            return lists;
        }
        return installedApps!!;
    }

    /**
     * Needs runningAppData from initInstalledApps or setRunningAppData, and cacheData from
     * getCacheData, addCacheApp or an earlier refresh. Without them the !! calls throw.
     */
    fun refreshCleanData() {
        if (installedApps == null) return;
        generateCleanData(
            runningAppData?.mUsedMemorySize!!,
            runningAppData?.mCleanMemorySize!!,
            cacheData!!.mCleanSize
        );
    }

    /**
     * Uses the same random draw as generateCleanData, but used memory comes from totalMemory -
     * availMemory. For example, 8,000,000,000 - 3,000,000,000 = 5,000,000,000, and a share of 0.20
     * gives 1,000,000,000. It sets mTotalMemorySize but leaves mCleanMemorySize and cacheData
     * untouched.
     */
    fun initInstalledApps(
        installedAppList: ArrayList<AppInfo>,
        totalMemory: Long,
        availMemory: Long
    ) {
        this.installedApps = installedAppList;
        val maxAppCount = maxOf(6, Random().nextInt(12));
        val maxApps = installedAppList.size;
        val appCount =
            if (maxAppCount < maxApps) maxAppCount else maxOf(1, Random().nextInt(maxOf(1, maxApps)));
        val remain = maxApps - appCount;
        val startIndex = Random().nextInt(maxOf(1, remain));
        val endIndex = startIndex + appCount;
        val runningAppData = RunningAppData();
        runningAppData.mInstalledIndex = startIndex;
        runningAppData.mRunningAppSize = appCount;
        runningAppData.mAppList = copyAppRange(startIndex, endIndex);
        val percent = (Random().nextInt(10) + 20) / 100.0f;
        val usedMemorySize = totalMemory - availMemory;
        val totalSize = (usedMemorySize * percent).toLong();
        val perAppSize = totalSize / appCount;
        runningAppData.mMemorySize = totalSize;
        runningAppData.mTotalMemorySize = totalMemory;
        runningAppData.mMemoryPercent = percent;
        runningAppData.mUsedMemorySize = usedMemorySize;
        val appSize = runningAppData.mAppList?.size!!;
        for (i in 0 until appSize) {
            val rate = Random().nextFloat() + 0.5f;
            runningAppData.mAppList?.get(i)?.memorySize = (perAppSize * rate).toLong();
        }
        setRunningAppData(runningAppData);
    }

    fun setCleanConfig(cleanConfig: AppVersionEntity?) {
        this.cleanConfig = cleanConfig;
    }

    fun getCleanConfig(): AppVersionEntity? {
        return cleanConfig;
    }

    fun setConfigJson(configJson: String) {
        // Empty or null input is skipped, so the previous JSON stays.
        if (!TextUtils.isEmpty(configJson)) {
            this.configJson = configJson;
        }
    }

    fun getConfigJson(): String? {
        return configJson;
    }

    fun setRunningAppData(runningAppData: RunningAppData) {
        this.runningAppData = runningAppData;
    }

    /**
     * Unlike getRunningAppData, this returns null rather than creating an empty object.
     */
    fun peekRunningAppData(): RunningAppData? = runningAppData

    fun getRunningAppData(): RunningAppData {
        // Creates and stores an empty object, so later callers and refreshCleanData see this same
        // instance.
        if (runningAppData == null) {
            runningAppData = RunningAppData();
        }
        return runningAppData!!;
    }

    fun getCacheData(): CacheInfo {
        // Storing the empty CacheInfo lets a later refreshCleanData read cacheData!! without
        // throwing.
        if (cacheData == null) {
            cacheData = CacheInfo();
        }
        return cacheData!!;
    }

    fun addCacheApp(appInfo: AppInfo) {
        if (cacheData == null) {
            cacheData = CacheInfo();
        }
        cacheData!!.mCacheList.add(appInfo);
    }

    /**
     * Sums each running app's memorySize and each cache app's cacheSize. For example, running apps
     * of 100 and 150 plus a cache app of 50 give 300. The result can differ from mMemorySize,
     * because per-app sizes are drawn separately.
     */
    val totalSize: Long get() {
        var total = 0L;
        if (runningAppData != null && runningAppData!!.mAppList != null) {
            for (info in runningAppData!!.mAppList) {
                total += info.memorySize
            }
        }
        if (cacheData != null && cacheData!!.mCacheList != null) {
            for (info in cacheData!!.mCacheList) {
                total += info.cacheSize
            }
        }
        return total
    }
}
