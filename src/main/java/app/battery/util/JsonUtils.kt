/*
 * Shares one Gson for both directions; jsonToMap gives an empty map when Gson returns null, as it
 * does for empty input, and numbers inside come back as Double.
 */
package app.battery.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JsonUtils {

    private val gson = Gson()

    fun toJson(any: Any): String = gson.toJson(any)

    fun jsonToMap(json: String): Map<String, Any> =
        gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type) ?: emptyMap()
}
