/*
 * A name and a value, both plain strings, for one battery detail.
 */
package app.battery.core.data.battery.model

data class BatteryInfoItem(val name: String, val value: String)
