/*
 * Abstraction for sending a tracking event by its name.
 */
package app.core

interface Config {
    fun trackEvent(event: String)
}
