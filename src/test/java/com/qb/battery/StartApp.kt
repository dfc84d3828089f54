package com.qb.battery

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.BatteryManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.io.File

/**
 * The README's start command: the app under Robolectric from its launcher, against the backend
 * stand-in on 127.0.0.1, with this class playing the phone's part. Options (system properties):
 * battery=level,temperature,voltage,charging|discharging; memory=total,free in GB; apps=package names
 * installed and used recently; tap=steps in order: texts to tap (ending in * for a text that starts
 * so), or @back, @home, @screen-off, @plug-in, @unplug, @start-again, @wait:seconds; seconds=how long
 * to run. Prints each screen that opens with its texts, again after a step when they changed, each
 * toast and notification, and saves a screenshot of each screen under target/screens.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val rule = AppRule()

    private val app get() = rule.app

    /** The app's screens, oldest first; the last is in front unless the app is in the background. */
    private val screens = mutableListOf<ActivityController<Activity>>()
    private val stopped = mutableSetOf<ActivityController<Activity>>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private val notifications = mutableMapOf<Int, View>()
    private val printed = mutableMapOf<Any, String>()
    private var toasts = 0
    private var shot = 0
    private var startId = 0

    @Test
    fun start() {
        ShadowChoreographer.setPaused(true) // frames follow the clock
        val (total, free) = (System.getProperty("memory") ?: "8,3").split(",").map { (it.toDouble() * (1L shl 30)).toLong() }
        rule.memory(total, free)
        System.getProperty("battery")?.split(",")?.let { (level, temperature, voltage, state) ->
            rule.battery(level.toInt(), state == "charging", temperature = temperature.toInt(), voltage = voltage.toInt())
        }
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        System.getProperty("apps")?.split(",")?.forEachIndexed { i, name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.name = name }
            })
            val now = System.currentTimeMillis()
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(name)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setTotalTimeInForeground((i + 1) * 600_000L).build())
        }
        // every installed app has an APK of its own size, as on a phone
        app.packageManager.getInstalledPackages(0).filter { it.packageName != app.packageName }
            .forEachIndexed { i, it -> rule.apk(it.packageName, ((i + 2) * 11L shl 20) + i * 123_456) }
        val steps = System.getProperty("tap")?.split(",")?.filter { it.isNotEmpty() }.orEmpty().toMutableList()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launch)
        val end = SystemClock.uptimeMillis() + (System.getProperty("seconds") ?: "10").toInt() * 1000
        var waitUntil = 0L
        var away = false // the app went to the background (Home) and comes back after the next step
        var returning = false
        while (SystemClock.uptimeMillis() < end && (screens.isNotEmpty() || steps.isNotEmpty())) {
            tick()
            if (SystemClock.uptimeMillis() < waitUntil) continue
            if (returning) {
                resumeTop()
                away = false
                returning = false
            }
            val step = steps.firstOrNull() ?: continue
            val target = if (step.startsWith("@")) null else (listOfNotNull(front().takeUnless { away }?.let { root(it) }) +
                notifications.values).firstNotNullOfOrNull { find(it, step) } ?: continue
            front()?.let { show(it) } // as the step before left it
            when {
                step == "@back" -> front()?.let { back(it) }
                step == "@home" -> screens.lastOrNull()?.takeIf { stopped.add(it) }?.pause()?.stop()
                step == "@screen-off" -> app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
                step == "@plug-in" || step == "@unplug" -> app.sendStickyBroadcast((app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    ?: Intent(Intent.ACTION_BATTERY_CHANGED)).putExtra(BatteryManager.EXTRA_STATUS,
                    if (step == "@plug-in") BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
                step == "@start-again" -> {
                    screens.forEach { it.get().finish() }
                    closeFinished()
                    open(launch)
                }
                step.startsWith("@wait:") -> waitUntil = SystemClock.uptimeMillis() + (step.substringAfter(':').toDouble() * 1000).toLong()
                step.startsWith("@") -> throw IllegalArgumentException("unknown step $step")
                else -> target!!.performClick()
            }
            println("step: $step")
            steps.removeAt(0)
            returning = away
            away = away || step == "@home"
        }
        front()?.let { show(it) }
    }

    /** Lets 100 ms pass on the clock and in real time, then does the system's part. */
    private fun tick() {
        rule.idle(100)
        Thread.sleep(100)
        while (true) open(shadowOf(app).nextStartedActivity ?: break)
        closeFinished()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        for (posted in shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications) {
            val n = posted.notification
            if (printed.put(n, "") != null) continue // seen already
            val view = (n.contentView?.apply(app, FrameLayout(app)) ?: FrameLayout(app)).apply { measure(0, 0); layout(0, 0, measuredWidth, measuredHeight) }
            val texts = (listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .map { it.toString() } + texts(view).flatten()).joinToString(" | ")
            if (printed.put(posted.id, texts) != texts) println("notification: $texts")
            notifications[posted.id] = view
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        (screens.map { it.get() } + listOfNotNull(front())).filter { it !in printed }.forEach { show(it) }
    }

    /** Starts the screen [intent] names in front of the others, as Android does with its flags. */
    private fun open(intent: Intent) {
        val cls = intent.component?.className ?: return println("(not an app screen: ${intent.action})")
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) screens.forEach { it.get().finish() }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = screens.indexOfLast { it.get().javaClass.name == cls }
            if (at >= 0) screens.drop(at).forEach { it.get().finish() }
        }
        val below = screens.lastOrNull()?.takeIf { stopped.add(it) }?.pause()
        @Suppress("UNCHECKED_CAST")
        screens += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        below?.stop()
    }

    /** Takes each finishing screen through pause, stop and destroy; the one below comes to the front. */
    private fun closeFinished() {
        for (screen in screens.filter { it.get().isFinishing }.reversed()) {
            val inFront = screen == screens.last() && screen !in stopped
            screens -= screen
            if (inFront) screen.pause()
            if (inFront) resumeTop()
            if (inFront || !stopped.remove(screen)) screen.stop()
            screen.destroy()
            if (screens.isEmpty()) println("(no screen open)")
        }
    }

    private fun resumeTop() {
        screens.lastOrNull()?.takeIf { !it.get().isFinishing && stopped.remove(it) }?.restart()?.resume()
    }

    /** The dialog of the screen in front, or that screen. */
    private fun front(): Any? {
        val top = screens.lastOrNull()?.get()
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && (it.ownerActivity ?: top) == top } ?: top
    }

    /** The Back key, pressed and released, as the system delivers it. */
    private fun back(screen: Any) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val key = KeyEvent(action, KeyEvent.KEYCODE_BACK)
            if (screen is Dialog) screen.dispatchKeyEvent(key) else (screen as Activity).dispatchKeyEvent(key)
        }
    }

    private fun root(screen: Any): View = if (screen is Dialog) screen.window!!.decorView else (screen as Activity).window.decorView

    /** The texts that [view] shows: those in sight, then those scrolled out of sight. */
    private fun texts(view: View): List<List<String>> {
        val texts = listOf(mutableListOf<String>(), mutableListOf())
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts[if (v.getGlobalVisibleRect(Rect())) 0 else 1] += v.text.toString().replace("\n", " ")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /** Prints [screen] with its texts and saves a screenshot, unless they are what was printed last. */
    private fun show(screen: Any) {
        val view = root(screen)
        if (!view.isLaidOut) return // until the next frame
        val (inSight, outOfSight) = texts(view)
        val texts = inSight.joinToString(" | ") + if (outOfSight.isEmpty()) "" else " || out of sight: " + outOfSight.joinToString(" | ")
        val again = screen in printed
        if (printed.put(screen, texts) == texts) return
        val name = screen.javaClass.simpleName.ifEmpty { "Dialog" }
        println("== $name${if (again) " (changed)" else ""}: $texts")
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/${"%02d".format(++shot)}-$name.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screenshot: $file")
        }
    }

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.isLaidOut && if (text.endsWith("*")) view.text.startsWith(text.dropLast(1)) else view.text.toString() == text) {
            var v: View? = view
            while (v != null && !v.isClickable) v = v.parent as? View
            return v ?: view
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
