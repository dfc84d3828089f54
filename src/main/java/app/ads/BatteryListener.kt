/*
 * Receives battery status updates and charger connect or disconnect changes as separate callbacks.
 */
package app.ads

import app.remote.model.BatteryStatus

interface BatteryListener {
    fun onBatteryInfoChanged(batteryInfo: BatteryStatus)
    fun onChargeStateChanged(isConnect: Boolean)
}
