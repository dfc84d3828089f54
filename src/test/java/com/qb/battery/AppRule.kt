package com.qb.battery

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.activity.ActivityStack
import app.keepalive.network.ApiClient
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.BackendServer
import java.time.Duration
import android.app.ActivityManager
import android.content.Intent
import android.os.BatteryManager
import android.widget.TextView
import com.qb.battery.module.result.ResultActivity
import android.view.View
import app.activity.CleanManager
import app.battery.util.BatteryPreferences
import app.task.TaskIdHolder
import app.task.TaskIdRecord
import com.qb.battery.module.home.ui.MainActivity
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import java.io.File
import java.io.RandomAccessFile
import kotlin.io.path.createTempDirectory

/**
 * Starts the backend stand-in on 127.0.0.1 and points the app at it; afterwards clears what the
 * app's process-wide singletons (EventBus, ActivityStack, the analytics stand-in) keep, since
 * Robolectric runs every test in one process.
 */
class AppRule : ExternalResource() {

    lateinit var server: BackendServer

    val app: App get() = RuntimeEnvironment.getApplication() as App

    override fun before() {
        // a phone has other apps installed
        for (i in 1..8) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.app$i"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.app$i"; name = "App $i"; sourceDir = "/data/app/com.example.app$i.apk" }
                lastUpdateTime = i * 1000L
            })
        }
        server = BackendServer().start()
        ApiClient.baseUrl = server.baseUrl
    }

    override fun after() {
        server.stop() // may already be stopped by the test
        val bus = EventBus.getDefault()
        for (name in listOf("subscriptionsByEventType", "typesBySubscriber", "stickyEvents")) {
            (EventBus::class.java.getDeclaredField(name).apply { isAccessible = true }.get(bus) as MutableMap<*, *>).clear()
        }
        ActivityStack.finishAll()
        MobclickAgent.events.clear()
        CleanManager.setConfigJson(embeddedConfig)
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds; network answers arrive from RxJava's io threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Consent stored and the app-level work run as the app runs it (the installed-app scan on its
     * thread, the SDKs), on a phone with 8 GB of memory (3 GB free) and 12 user apps (so that 6 to
     * 11 of them run) whose APKs hold 1 to 12 MB: the scan derives cache sizes from them, as
     * Robolectric's storage stats do not answer queryStatsForUid. CleanManager keeps its cache list
     * between tests, so it is emptied first.
     */
    fun scanApps() {
        memory(8L shl 30, 3L shl 30)
        for (i in 1..12) {
            val name = "com.example.app$i"
            if (i > 8) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.name = "App $i" }
            })
            apk(name, (i shl 20).toLong())
        }
        CleanManager.getCacheData().mCacheList.clear()
        BatteryPreferences.setAgreePrivateFlag(true)
        app.onPrivacyAgreed()
        waitFor { EventBus.getDefault().getStickyEvent(TaskIdHolder::class.java) != null }
    }

    /** The phone's memory as ActivityManager reports it (Robolectric's is 0 bytes). */
    fun memory(total: Long, free: Long) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = free })

    /** Gives the installed package [name] an APK file of [bytes], whose size the app's scans read. */
    fun apk(name: String, bytes: Long) {
        val apk = File(apkDir, "$name.apk").apply { deleteOnExit() }
        RandomAccessFile(apk, "rw").use { it.setLength(bytes) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(name).applicationInfo!!.sourceDir = apk.path
    }

    private val apkDir by lazy { createTempDirectory().toFile().apply { deleteOnExit() } }

    /** The battery state as the device sends it: a sticky broadcast (315 = 31.5 ℃, 4213 mV unless given). */
    fun battery(level: Int, charging: Boolean = false, health: Int = BatteryManager.BATTERY_HEALTH_GOOD, temperature: Int = 315, voltage: Int = 4213) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
        idle()
    }

    /** Opens the result page that [result] starts; returns its title and its two texts. */
    fun resultTexts(result: Intent): List<String> = Robolectric.buildActivity(ResultActivity::class.java, result).setup().get()
        .let { page -> listOf(R.id.toolbarTitleTv, R.id.tvFunTitle, R.id.tvFunDesc).map { page.findViewById<TextView>(it).text.toString() } }

    /** Taps [viewId] on the home tab of the main screen; returns the intent of the screen it starts. */
    fun openFromHome(viewId: Int): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(viewId).performClick()
        return shadowOf(app).nextStartedActivity
    }

    /** The ids of the TaskIdRecord events posted from now on. */
    fun taskIds(): List<Int> = TaskIds().also { EventBus.getDefault().register(it) }.ids

    class TaskIds {
        val ids = mutableListOf<Int>()

        @Subscribe
        fun onTask(record: TaskIdRecord) {
            ids += record.taskId
        }
    }

    private companion object {
        /** CleanManager's own config, before a test stores the server's */
        val embeddedConfig = CleanManager.getConfigJson()!!
    }
}
