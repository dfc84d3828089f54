package app.settings

/**
 * Plain mutable holder; fields start as false, 0.0, 0 and null.
 */
class AppSettings {

    var isEnabled = false

    var ratio:Double = 0.0

    var count = 0

    var name: String? = null
}
