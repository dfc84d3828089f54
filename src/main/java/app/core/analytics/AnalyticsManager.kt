/*
 * A lazily created singleton that records two fixed analytics events, one on start and one on
 * foreground.
 */
package app.core.analytics

import app.battery.util.Analytics

class AnalyticsManager private constructor() {

    fun start() {
        Analytics.onEvent("app_start")
    }

    fun onForeground() {
        Analytics.onEvent("app_foreground")
    }

    companion object {
        val instance by lazy { AnalyticsManager() }
    }
}
