/*
 * Reports whether each of four timestamps kept in BatteryPreferences is more than TIMEOUT_MS older
 * than the current wall-clock time.
 */
package app.battery.util

object StaleChecker {

    /**
     * 2 × 60 × 1000 gives 120 000 ms; a timestamp exactly that old is not yet expired, since each
     * test is strictly greater.
     */
    const val TIMEOUT_MS: Long = 2 * 60 * 1000

    fun isPowerSavingExpired(): Boolean {
        return System.currentTimeMillis() - BatteryPreferences.instance.cleanTimeBattery > TIMEOUT_MS
    }

    // ---- Battery ----

    fun isBatteryCoolingExpired(): Boolean {
        return System.currentTimeMillis() - BatteryPreferences.instance.batteryCoolingTime > TIMEOUT_MS
    }

    // ---- Boost ----

    fun isPhoneBoostExpired(): Boolean {
        return System.currentTimeMillis() - BatteryPreferences.instance.phoneBoostTime > TIMEOUT_MS
    }

    fun isPhoneCleanExpired(): Boolean {
        return System.currentTimeMillis() - BatteryPreferences.instance.phoneCleanTime > TIMEOUT_MS
    }
}
