/*
 * Reads battery state from the sticky battery-changed broadcast and derives charge-time, time-left
 * and temperature values from it. Every status getter goes through getBatteryIntExtra, which
 * queries the sticky intent again on each call. The time estimates combine level and scale with
 * capacity and average-power figures read by reflection from the platform PowerProfile class. The
 * temperature path keeps its last value and random offset in this object and a persisted
 * temperature in BatteryPreferences, switching on StaleChecker's cooling window.
 */
package app.battery.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import android.text.TextUtils
import com.qb.battery.App

object BatteryInfo {

    /**
     * On the JVM this private getter would share the name getApp() with the public function at the
     * end of the object, so it is renamed to avoid the signature clash.
     */
    @get:JvmName("appInstance")
    private val app: App get() = App.instance

    /**
     * lastTemperature is the last value getSmoothedTemperature returned, offset included, and
     * lastRandomOffset is that offset; both live only in memory and start at 0.
     */
    private var lastTemperature = 0.0
    private var lastRandomOffset = 0

    // ---- Time estimates ----

    fun getChargeHours(): Int = (estimateChargeMinutes() / 60).toInt()

    /**
     * Each getter recomputes the estimate from fresh battery reads, so an estimate of 96 minutes
     * gives 1 here from hours and 36 from minutes.
     */
    fun getChargeMinutes(): Int = (estimateChargeMinutes() % 60).toInt()

    fun getHoursLeft(): Int = estimateHoursLeft().toInt()

    /**
     * Keeps only the fractional hour: 2.75 hours gives 165 minutes, and 165 % 60 gives 45.
     */
    fun getMinutesLeft(): Int = ((estimateHoursLeft() * 60) % 60).toInt()

    // ---- Battery status ----

    fun getHealth(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)

    fun getLevel(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_LEVEL, 0)

    fun getPlugged(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_PLUGGED, 0)

    fun getScale(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_SCALE, 0)

    fun getRawTemperature(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_TEMPERATURE, 0)

    fun getVoltage(context: Context): Int =
        getBatteryIntExtra(context, BatteryManager.EXTRA_VOLTAGE, 0)

    /**
     * FULL counts as charging, and the -1 default matches neither status, so a missing intent
     * reads as not charging.
     */
    fun isCharging(context: Context): Boolean {
        val status = getBatteryIntExtra(context, BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    fun isChargingStatus(batteryStatus: Int): Boolean {
        return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
            || batteryStatus == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * 距上次降温超过两分钟时返回带随机偏移的温度，否则返回已保存的温度。
     */
    fun getBatteryTemperature(): Double {
        return if (StaleChecker.isBatteryCoolingExpired()) {
            getSmoothedTemperature()
        } else {
            getStoredTemperature()
        }
    }

    /**
     * 以已保存的温度（没有时取系统电池温度）为基准，加上 0~3 的随机偏移；
     * 基准未变时沿用上次结果。
     */
    private fun getSmoothedTemperature(): Double {
        val persist = BatteryPreferences.instance.batteryTemperature
        val temperature = if (TextUtils.isEmpty(persist)) {
            DecimalRounder.roundToOneDecimal(getRawTemperature(App.instance).toDouble() / 10)
        } else {
            persist.toDouble()
        }
        // Subtracting the saved offset recovers the previous base, so while the base stays the
        // same the same offset is reused: a last value of 33.5 with offset 2 matches a base of
        // 31.5 and returns 33.5.
        if (lastTemperature - lastRandomOffset == temperature) {
            return lastTemperature
        }
        // nextInt(4) gives 0 to 3, drawn only when the base temperature changes.
        lastRandomOffset = java.util.Random().nextInt(4)
        LogWriter.log("random temp:$lastRandomOffset")
        lastTemperature = temperature + lastRandomOffset
        return lastTemperature
    }

    private fun getStoredTemperature(): Double {
        return BatteryPreferences.instance.batteryTemperature.toDouble()
    }

    /**
     * Writes when nothing is stored yet or the value differs, so saving the same number again
     * leaves the preference untouched.
     */
    fun saveTemperature(value: Double) {
        val prefs = BatteryPreferences.instance
        val temperature = prefs.batteryTemperature
        if (!TextUtils.isEmpty(temperature)) {
            if (value != temperature.toDouble()) {
                prefs.batteryTemperature = value.toString()
            }
        } else {
            prefs.batteryTemperature = value.toString()
        }
    }

    // ---- Power profile ----

    @SuppressLint("PrivateApi")
    fun getBatteryCapacity(context: Context): Int {
        var batteryCapacity = 0.0
        try {
            val powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                .getConstructor(Context::class.java).newInstance(context)
            batteryCapacity = Class.forName("com.android.internal.os.PowerProfile")
                .getMethod("getBatteryCapacity").invoke(powerProfile) as Double
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return batteryCapacity.toInt()
    }

    private fun getAveragePower(key: String): Int {
        var power = 0.0
        try {
            val powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                .getConstructor(Context::class.java).newInstance(app)
            power = Class.forName("com.android.internal.os.PowerProfile")
                .getDeclaredMethod("getAveragePower", String::class.java)
                .invoke(powerProfile, key) as Double
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return power.toInt()
    }

    // ---- Private helpers ----

    private fun getScreenBrightnessLevel(): Int {
        val contentResolver = app.contentResolver
        var brightness = 0
        try {
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return brightness
    }

    /**
     * Remaining mAh divided by an estimated mA drain: capacity 4000 at 50 of 100 gives 2000,
     * screen.on 100 plus half of screen.full 300 (150) at brightness 255 gives 250, so 8 hours.
     */
    private fun estimateHoursLeft(): Float {
        val ctx = app
        val batteryLevel = getLevel(ctx).toFloat() / getScale(ctx) * 100
        val batteryCapacity = getBatteryCapacity(ctx)
        val screenOnPower = getAveragePower("screen.on")
        val powerConsumptionScreenBright = (getAveragePower("screen.full") / 2).toFloat()
        val remainingCapacity = batteryCapacity * batteryLevel / 100
        val powerConsumption = screenOnPower + powerConsumptionScreenBright * getScreenBrightnessLevel() / 255.0f
        return remainingCapacity / powerConsumption
    }

    private fun estimateChargeMinutes(): Float {
        val ctx = app
        val plugged = getPlugged(ctx)
        // BATTERY_PLUGGED_USB gives 500. Every other state, including unplugged, gives 1500.
        val chargingSpeed = if (plugged == BatteryManager.BATTERY_PLUGGED_USB) 500 else 1500
        // A fraction, unlike the percent in estimateHoursLeft: 40 of 100 gives 0.4, turned back
        // into the remaining percent below.
        val batteryLevel = getLevel(ctx).toFloat() / getScale(ctx)
        // 4000 / 1500 * 60 / 100 gives 1.6 minutes per percent.
        val minutesPerPercent = getBatteryCapacity(ctx).toFloat() / chargingSpeed * 60 / 100
        // At 40% charge, 1.6 * 60 gives 96 minutes.
        return minutesPerPercent * (100 - batteryLevel * 100)
    }

    /**
     * registerReceiver with a null receiver only returns the current sticky intent without
     * registering anything; a null intent yields the default.
     */
    private fun getBatteryIntExtra(context: Context, key: String, defaultValue: Int): Int {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, ifilter)
        return batteryStatus?.getIntExtra(key, defaultValue) ?: defaultValue
    }

    fun getApp(): App = app
}
