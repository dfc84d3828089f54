/*
 * Each typed factory hands pref a reader and a writer for one SharedPreferences type, and pref
 * wraps them in a delegate whose get and set pass the property's name. Writes use apply(), so the
 * in-memory value changes at once and the disk write happens later.
 */
package app.battery.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * BatteryPreferences 的属性委托：键为属性名，存于 BatteryPreferences.preferences
 */
object PreferenceDelegates {

    /**
     * For example, a property x declared with intPref(5) returns 5 until something assigns it, and
     * afterwards the value last written under x.
     */
    private fun <T> pref(default: T, get: (String, T) -> T, put: (String, T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>) = get(property.name, default)
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = put(property.name, value)
        }

    /**
     * A getter, so it reads BatteryPreferences.preferences on every access; that must be assigned
     * before any delegated property is first touched.
     */
    private val prefs get() = BatteryPreferences.preferences

    /**
     * getString can return null, and then the default is used as well.
     */
    fun stringPref(default: String) = pref(default, { k, d -> prefs.getString(k, d) ?: d }, { k, v -> prefs.edit().putString(k, v).apply() })

    fun boolPref(default: Boolean) = pref(default, { k, d -> prefs.getBoolean(k, d) }) { k, v -> prefs.edit().putBoolean(k, v).apply() }

    fun intPref(default: Int) = pref(default, { k, d -> prefs.getInt(k, d) }) { k, v -> prefs.edit().putInt(k, v).apply() }

    fun longPref(default: Long) = pref(default, { k, d -> prefs.getLong(k, d) }) { k, v -> prefs.edit().putLong(k, v).apply() }

    fun floatPref(default: Float) = pref(default, { k, d -> prefs.getFloat(k, d) }) { k, v -> prefs.edit().putFloat(k, v).apply() }
}
