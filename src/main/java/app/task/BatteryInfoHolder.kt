/*
 * Task object carrying an optional BatteryStatus, null until assigned, plus the inherited taskId.
 */
package app.task

import app.remote.model.BatteryStatus

class BatteryInfoHolder : TaskBase() {
    var batteryInfo: BatteryStatus? = null
}
