package app.battery.util

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatterTest {

    @Test
    fun formatDurationSubtractsOneSecondAndDropsWholeDays() {
        // 90_500 ms is 90 whole seconds; less one second that is 89 s, shown as 00:01:29.
        assertEquals("00:01:29", TimeFormatter.formatDuration(90_500))
        assertEquals("00:00:59", TimeFormatter.formatDuration(60_000))
        // 26 hours less one second is 25:59:59; with the whole day dropped it becomes 01:59:59.
        assertEquals("01:59:59", TimeFormatter.formatDuration(26 * 3_600_000L))
        assertEquals("00:00:00", TimeFormatter.formatDuration(2 * 86_400_000L + 500))
        assertEquals("12:34:55", TimeFormatter.formatDuration((12 * 3600 + 34 * 60 + 56) * 1000L))
    }
}
