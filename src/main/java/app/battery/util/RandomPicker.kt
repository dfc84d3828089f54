package app.battery.util

import java.util.Random

object RandomPicker {

    val instance get() = this

    fun randomDuration(): String {
        val durations = arrayOf("30分钟", "40分钟", "50分钟", "60分钟")
        return durations[Random().nextInt(durations.size)]
    }

    fun randomCount(userAppSize: Int): Int {
        // No apps give 0, up to 10 apps gives 1..userAppSize; more gives 5..10.
        return if (userAppSize <= 0) 0 else if (userAppSize <= 10) Random().nextInt(userAppSize) + 1 else Random().nextInt(6) + 5
    }
}
