/*
 * Holds two time strings; toString prints them under the label F1Entity.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

data class TimeRangeEntity(val time: String,
                           val time_1: String) : BaseEntity() {
    override fun toString(): String {
        return "F1Entity(time=$time, time_1=$time_1)"
    }
}
