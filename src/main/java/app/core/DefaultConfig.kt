package app.core

import app.battery.util.Analytics

/**
 * Implements Config by passing each event straight to Analytics.onEvent.
 */
class DefaultConfig : Config {
    override fun trackEvent(event: String) {
        Analytics.onEvent(event)
    }
}
