/*
 * Logs under the fixed tag battery: log at debug level and write at error level, while logWithTag
 * logs the caller's tag at debug level.
 */
package app.battery.util

import android.util.Log

object LogWriter {

    private const val TAG = "battery"

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun write(msg: String) {
        Log.e(TAG, msg)
    }

    fun logWithTag(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
