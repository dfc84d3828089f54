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
     * Opened when this object is first accessed, so App.instance must already be set by then.
     * Being a var, it can be replaced later.
     */
    var preferences: SharedPreferences = App.instance.getSharedPreferences(
        "battery_sp", Context.MODE_PRIVATE
    )

    var DEVICE_ID by   stringPref("")

    /***
     * 是否同意过隐私
     */
    var AGREE_PRIVATE_FLAG by boolPref(false)

    var OUTSIDE_APP_AD_CLOSE by boolPref(false)

    var PASSPORTID by  stringPref("")

    /***
     * 用户激活时间
     */
    var CREATE_USER_TIME by   stringPref("")

    var TOKEN by  stringPref("")

    var AD_CONFIG by stringPref("")

    var APP_CONFIG by stringPref("")

    var IS_SHOW_WALLPAPER_SETTING by boolPref(false)

    /**
     * A stored 0 cannot be told apart from an unset value, since 0 is also the default.
     */
    var PHONE_BOOST_UP_PERCENT by intPref(0)

    var PHONE_BOOST_CLEAN_APP_SIZE by intPref(0)

    var PHONE_BOOST_IS_CLEAN by boolPref(false)

    var WAIT_PHONE_CLEAN_SIZE by  longPref(0)

    var PHONE_CLEAN_TIME by  longPref(0L)

    var PHONE_BOOST_TIME by  longPref(0L)

    var SAVE_PHONE_BOOST_PERCENT by intPref(0)

    var TOTAL_CLEAN_RUBBISH by  longPref(0)

    var CURRENT_PHONE_CLEAN_SIZE by  longPref(0)

    /**
     * Reads as 0.9 until something is written.
     */
    var TOTAL_CLEAN_RUBBISH_PERCENT by  floatPref(0.9f)

    var CLEAN_TIME_BATTERY by  longPref(0L)

    /**
     * Reads as 5 until something is written.
     */
    var SAVE_POWER_APP_NUM by  intPref(5)

    var SAVE_BATTERY_MORE_TIME by  stringPref("")

    var BATTERY_COOLING_TIME by  longPref(0L)

    var BATTERY_TEMPERATURE by   stringPref("")

    var VERSION_NAME by  stringPref("")

    var DOWNLOAD_COMPLETE_FLAG by boolPref(false)
}
