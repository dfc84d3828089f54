/*
 * Keeps app-wide settings as properties of a singleton object; every var after preferences is
 * delegated to a PreferenceDelegates helper with the default written beside it. The
 * SharedPreferences file is fetched through App.instance when the object is first initialised, so
 * App must exist before any property here is touched. The getters and setters at the end only
 * forward to the same delegated properties, for callers that use method-style access.
 */
package app.battery.util

import android.content.Context
import android.content.SharedPreferences
import app.battery.util.PreferenceDelegates.boolPref
import app.battery.util.PreferenceDelegates.floatPref
import app.battery.util.PreferenceDelegates.intPref
import app.battery.util.PreferenceDelegates.longPref
import app.battery.util.PreferenceDelegates.stringPref
import com.qb.battery.App

object BatteryPreferences {

    /**
     * A var, so this handle can be reassigned after start-up; the name and MODE_PRIVATE pick the
     * file.
     */
    var preferences: SharedPreferences = App.instance.getSharedPreferences(
        "battery_sp", Context.MODE_PRIVATE
    )

    var deviceId by   stringPref("")

    /***
     * 是否同意过隐私
     */
    var isPrivacyAgreed by boolPref(false)

    var OUTSIDE_APP_AD_CLOSE by boolPref(false)

    var PASSPORTID by  stringPref("")

    /***
     * 用户激活时间
     */
    var CREATE_USER_TIME by   stringPref("")

    var TOKEN by  stringPref("")

    var AD_CONFIG by stringPref("")

    var APP_CONFIG by stringPref("")

    var isShowWallpaperSetting by boolPref(false)

    var phoneBoostUpPercent by intPref(0)

    var phoneBoostCleanAppSize by intPref(0)

    var phoneBoostIsClean by boolPref(false)

    var waitPhoneCleanSize by  longPref(0)

    var phoneCleanTime by  longPref(0L)

    var phoneBoostTime by  longPref(0L)

    var savePhoneBoostPercent by intPref(0)

    var totalCleanRubbish by  longPref(0)

    var currentPhoneCleanSize by  longPref(0)

    /**
     * Unlike the other numeric values, this starts at 0.9 rather than zero when nothing is stored.
     */
    var totalCleanRubbishPercent by  floatPref(0.9f)

    var cleanTimeBattery by  longPref(0L)

    /**
     * Starts at 5 when nothing is stored.
     */
    var savePowerAppNum by  intPref(5)

    var saveBatteryMoreTime by  stringPref("")

    var batteryCoolingTime by  longPref(0L)

    var batteryTemperature by   stringPref("")

    var VERSION_NAME by  stringPref("")

    var DOWNLOAD_COMPLETE_FLAG by boolPref(false)

    /**
     * Returns the object itself, so BatteryPreferences.instance.x reaches the same singleton.
     */
    val instance get() = this

    /**
     * Read-only alias of TOKEN; setToken is the matching write side.
     */
    val token get() = TOKEN

    fun setToken(token: String) {
        TOKEN = token
    }

    fun getPassportId() = PASSPORTID

    fun setPassportId(passportId: String) {
        PASSPORTID = passportId
    }

    fun getAgreePrivateFlag() = isPrivacyAgreed

    fun setAgreePrivateFlag(agreed: Boolean) {
        isPrivacyAgreed = agreed
    }

    fun setCreateUserTime(time: String) {
        CREATE_USER_TIME = time
    }

    fun setAdConfig(config: String) {
        AD_CONFIG = config
    }

    fun setAppConfig(config: String) {
        APP_CONFIG = config
    }
}
