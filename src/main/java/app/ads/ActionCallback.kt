/*
 * Callback with one completion hook that takes no arguments.
 */
package app.ads

interface ActionCallback {
    fun onComplete()
}
