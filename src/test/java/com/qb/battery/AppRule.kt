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

/**
 * Starts the backend stand-in on 127.0.0.1 and points the app at it; afterwards clears what the
 * app's process-wide singletons (EventBus, ActivityStack, the analytics stand-in) keep, since
 * Robolectric runs every test in one process.
 */
class AppRule : ExternalResource() {

    lateinit var server: BackendServer

    val app: App get() = RuntimeEnvironment.getApplication() as App

    override fun before() {
        // a phone has other apps installed; the installed-app scan needs at least two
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
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds; network answers arrive from RxJava's io threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}
