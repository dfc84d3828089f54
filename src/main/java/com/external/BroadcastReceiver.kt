/*
 * Wraps the platform broadcast receiver so that register and unregister can be called without
 * throwing. A flag records whether registration succeeded, and each received intent is handed to
 * the callback given at construction.
 */
package com.external

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BroadcastReceiver(private val callback: ReceiverCallback) : android.content.BroadcastReceiver() {
    /**
     * Set only after registerReceiver returns; while it is false, unregister skips the platform
     * call.
     */
    private var registered = false

    fun register(context: Context, intentFilter: IntentFilter) {
        try {
            // If this throws, the exception is dropped and registered stays false, so a later
            // unregister does nothing.
            context.registerReceiver(this, intentFilter)
            registered = true
        } catch (e: Exception) {
        }
    }

    fun unregister(context: Context) {
        try {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        } catch (e: Exception) {
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        callback.onReceive(context, intent)
    }

    interface ReceiverCallback {
        fun onReceive(context: Context, intent: Intent?)
    }
}
