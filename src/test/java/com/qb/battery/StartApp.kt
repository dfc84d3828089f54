package com.qb.battery

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
 * so; a touch at the middle of its part in sight), or @back, @home, @screen-off, @plug-in, @unplug,
 * @start-again, @wait:seconds, @swipe-left, @swipe-right, @swipe-up, @swipe-down, @type:text;
 * seconds=how long to run. Draws the screen in front at each step, as the display does, and hands
 * the sticky battery state to each receiver newly registered for it, on the main thread, as a phone
 * does. Prints each screen that opens with its texts, again after a step when they changed or it
 * came back to the front, each toast and notification, and saves a screenshot of each screen under
 * target/screens.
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
    private var lastShown: Any? = null
    private var shot = 0
    private var startId = 0
    private var batteryReceivers = listOf<BroadcastReceiver>()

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
            val inFront = front()
            if (!away) inFront?.let { draw(root(it)) } // as the display does at every frame
            if (SystemClock.uptimeMillis() < waitUntil) continue
            if (returning) {
                resumeTop()
                away = false
                returning = false
            }
            val step = steps.firstOrNull() ?: continue
            if (inFront?.let { root(it).isLaidOut } == false) continue // a step waits until the screen in front has been laid out
            val target = if (step.startsWith("@")) null else (listOfNotNull(inFront.takeUnless { away }?.let { root(it) }) +
                notifications.values).firstNotNullOfOrNull { root ->
                find(root) { it is TextView && it.isLaidOut && if (step.endsWith("*")) it.text.startsWith(step.dropLast(1)) else it.text.toString() == step }
            } ?: continue
            inFront?.let { show(it) } // as the step before left it
            when {
                step == "@back" -> inFront?.let { back(it) }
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
                step.startsWith("@swipe-") -> inFront?.let {
                    swipe(root(it), step.substringAfter("@swipe-"))
                    waitUntil = SystemClock.uptimeMillis() + 1000 // until what the swipe set moving has settled
                }
                step.startsWith("@type:") -> inFront?.let { root(it) }?.let { root -> (root.findFocus() as? EditText ?: find(root) { it is EditText } as EditText).append(step.substringAfter(':')) }
                step.startsWith("@wait:") -> waitUntil = SystemClock.uptimeMillis() + (step.substringAfter(':').toDouble() * 1000).toLong()
                step.startsWith("@") -> throw IllegalArgumentException("unknown step $step")
                else -> tap(target!!)
            }
            println("step: $step")
            steps.removeAt(0)
            returning = away
            away = away || step == "@home"
        }
        front()?.let { show(it) }
    }

    /** Lets 100 ms pass on the clock, 10 ms at a time so that each frame comes when due, and in real time, then does the system's part. */
    private fun tick() {
        // a phone hands the sticky battery state to a new receiver later, on the main thread, not inside registerReceiver
        app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { battery ->
            val receivers = shadowOf(app).getReceiversForIntent(battery)
            if (receivers.any { it !in batteryReceivers }) app.sendStickyBroadcast(battery)
            batteryReceivers = receivers
        }
        repeat(10) { rule.idle(10) }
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
            if (screen.get() !in printed) show(screen.get()) // shown and closed within one step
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

    /** Prints [screen] with its texts and saves a screenshot, unless it was printed last with these texts. */
    private fun show(screen: Any) {
        val view = root(screen)
        if (!view.isLaidOut) return // until the next frame
        val (inSight, outOfSight) = texts(view)
        val texts = inSight.joinToString(" | ") + if (outOfSight.isEmpty()) "" else " || out of sight: " + outOfSight.joinToString(" | ")
        val again = screen in printed
        val same = printed.put(screen, texts) == texts
        if (same && screen == lastShown) return
        lastShown = screen
        val name = screen.javaClass.simpleName.ifEmpty { "Dialog" }
        println("== $name${if (!again) "" else if (same) " (in front again)" else " (changed)"}: $texts")
        draw(view)?.let { bitmap ->
            val file = File("target/screens/${"%02d".format(++shot)}-$name.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screenshot: $file")
        }
    }

    /** Draws [view] onto a canvas of its size, as the display does. */
    private fun draw(view: View): Bitmap? = if (view.width <= 0 || view.height <= 0) null
        else Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** A finger down and up at the middle of the part of [text] in sight in a window, else a click on it or its nearest clickable parent. */
    private fun tap(text: View) {
        val inSight = Rect()
        if (text.isAttachedToWindow && text.getGlobalVisibleRect(inSight)) {
            return touch(text.rootView, List(2) { inSight.exactCenterX() to inSight.exactCenterY() })
        }
        var v: View? = text
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: text).performClick()
    }

    /** One finger dragged across [root] in [direction], through its middle from a fifth to four fifths of its size. */
    private fun swipe(root: View, direction: String) {
        val (dx, dy) = when (direction) { "left" -> -1 to 0; "right" -> 1 to 0; "up" -> 0 to -1; "down" -> 0 to 1
            else -> throw IllegalArgumentException("unknown step @swipe-$direction") }
        touch(root, List(11) { i -> root.width * (0.5f + dx * 0.6f * (i / 10f - 0.5f)) to root.height * (0.5f + dy * 0.6f * (i / 10f - 0.5f)) })
    }

    /** A finger down at the first of [points], moved a frame apart through the others, and up at the last. */
    private fun touch(root: View, points: List<Pair<Float, Float>>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            if (i > 0) rule.idle(16)
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { root.dispatchTouchEvent(it) }.recycle()
        }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (view.visibility != View.VISIBLE) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
