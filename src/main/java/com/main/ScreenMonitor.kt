/*
 * Turns activity start and stop callbacks into foreground and background events. register adds a
 * lifecycle callback to SdkApplication with its own started counter and posts each transition to
 * the given handler. Each register call adds another independent counter and callback. Nothing in
 * this class calls onTick.
 */
package com.main

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.lifecycle.ActivityLifecycleAdapter
import app.lifecycle.SdkApplication

/**
 * 前后台监听：按已启动的 Activity 计数，0→1 为回到前台，1→0 为进入后台
 */
class ScreenMonitor private constructor() {

    interface Callback {
        fun onForeground()
        fun onBackground()
        fun onTick()
    }

    fun register(callback: Callback, handler: Handler?) {
        // Without a handler, the callbacks run on the main thread.
        val h = handler ?: Handler(Looper.getMainLooper())
        SdkApplication.get().registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            private var started = 0

            override fun onActivityStarted(activity: Activity) {
                // For example, A starting and then B starting count 1 and 2, so only A's start
                // fires onForeground; stopping A then leaves 1 and fires nothing.
                if (started++ == 0) h.post { callback.onForeground() }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) h.post { callback.onBackground() }
            }
        })
    }

    companion object {
        private val monitor = ScreenMonitor()

        @JvmStatic
        fun getInstance() = monitor
    }
}
