package com.qb.battery

import android.app.Activity
import android.app.Dialog
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.io.File

/**
 * The README's start command: the app under Robolectric from its launcher, against the backend
 * stand-in on 127.0.0.1. Options (system properties): battery=level,temperature,voltage,charging|discharging;
 * apps=package names installed and used recently; tap=button texts to tap, in order; seconds=how long
 * to run. Prints each screen that opens with its texts and saves a screenshot of it under target/screens.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val rule = AppRule()

    private val screens = mutableListOf<Activity>()
    private val shown = mutableSetOf<Any>()
    private var shot = 0

    @Test
    fun start() {
        val app = rule.app
        System.getProperty("battery")?.split(",")?.let { (level, temperature, voltage, state) ->
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level.toInt()).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature.toInt()).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage.toInt())
                .putExtra(BatteryManager.EXTRA_STATUS, if (state == "charging") BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD))
        }
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        System.getProperty("apps")?.split(",")?.forEachIndexed { i, name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.name = name; sourceDir = "/data/app/$name.apk" }
            })
            val now = System.currentTimeMillis()
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(name)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setTotalTimeInForeground((i + 1) * 600_000L).build())
        }
        val taps = System.getProperty("tap")?.split(",")?.filter { it.isNotEmpty() }.orEmpty().toMutableList()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launch)
        repeat((System.getProperty("seconds") ?: "10").toInt() * 10) {
            rule.idle(100)
            while (true) open(shadowOf(app).nextStartedActivity ?: break)
            screens.removeAll { it.isFinishing || it.isDestroyed }
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            (screens + listOfNotNull(dialog)).filter { it !in shown }.forEach { show(it) }
            val top = dialog ?: screens.lastOrNull() ?: return
            val tap = taps.firstOrNull() ?: return@repeat
            find(root(top), tap)?.let {
                println("tap: $tap")
                taps.removeAt(0)
                it.performClick()
            }
        }
    }

    private fun open(intent: Intent) {
        val cls = intent.component?.className ?: return println("(not an app screen: ${intent.action})")
        @Suppress("UNCHECKED_CAST")
        screens += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup().get()
    }

    private fun root(screen: Any): View = if (screen is Dialog) screen.window!!.decorView else (screen as Activity).window.decorView

    private fun show(screen: Any) {
        shown += screen
        val view = root(screen)
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.getGlobalVisibleRect(Rect())) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().replace("\n", " ")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        val name = screen.javaClass.simpleName.ifEmpty { "Dialog" }
        println("== $name: ${texts.joinToString(" | ")}")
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
        if (view is TextView && view.text.toString() == text) {
            var v: View? = view
            while (v != null && !v.isClickable) v = v.parent as? View
            return v ?: view
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
