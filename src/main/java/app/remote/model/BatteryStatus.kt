/*
 * Carries one battery reading as four integer values: level, temperature, voltage and status.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

class BatteryStatus(
        val level: Int,
        val temperature: Int,
        val voltage: Int,
        val status: Int
) : BaseEntity()
