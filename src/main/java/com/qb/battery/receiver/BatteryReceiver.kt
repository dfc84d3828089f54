/*
 * Turns each ACTION_BATTERY_CHANGED broadcast into a BatteryStatus, wraps it in a new
 * BatteryInfoHolder and posts it on the default EventBus. Any other action is ignored.
 */
package com.qb.battery.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import app.remote.model.BatteryStatus
import app.task.BatteryInfoHolder
import org.greenrobot.eventbus.EventBus

/**
 * 电池广播转成 BatteryStatus，经 EventBus 发给首页、充电页和主页
 */
class BatteryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BATTERY_CHANGED) return
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // The level becomes a percentage; level 45 at scale 50 gives 90. A scale of zero or below
        // falls back to 100. Temperature and voltage pass through in the broadcast's own units:
        // tenths of a degree Celsius and millivolts.
        val status = BatteryStatus(
            intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (if (scale > 0) scale else 100),
            intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
            intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
            intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        )
        EventBus.getDefault().post(BatteryInfoHolder().apply { batteryInfo = status })
    }
}
