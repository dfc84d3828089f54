/*
 * Holds mutable settings values; isEnabled just reads the enabled field.
 */
package app.settings

class AppSettings {

    var enabled = false

    val isEnabled get() = enabled

    var size: Long = 0

    var count = 0

    var name: String? = null
}
