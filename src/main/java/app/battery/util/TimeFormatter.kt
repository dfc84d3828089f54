/*
 * Builds display text: clock-style durations, hour and minute strings with enlarged or colored
 * spans, and the current time of day. Every method is stateless and creates a new formatter or
 * builder on each call.
 */
package app.battery.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.annotation.ColorInt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {

    // ---- Formatting ----

    fun formatDuration(useTime: Long): String {
        val day = 1000 * 60 * 60 * 24

        // Whole days are dropped first, so 25 hours is formatted from its one-hour remainder and
        // ends as 00:59:59 after the one-second step.
        var l: Long = useTime - useTime / day * day

        var hour = l / (1000 * 60 * 60)
        l -= hour * (1000 * 60 * 60)

        var minute = l / (1000 * 60)
        l -= minute * (1000 * 60)

        var second = l / 1000

        // One second is subtracted, down to 00:00:00: 90 500 ms gives 00:01:29, and 60 000 ms
        // borrows to 00:00:59.
        if (hour + minute + second > 0) second += -1
        if (second < 0) {
            minute += -1
            if (minute < 0) {
                hour += -1
                minute = 59
                second = 59
            } else {
                second = 59
            }
        }
        // Parts below 10 get a leading zero, and hours stay below 24 because days were removed.
        return (if (hour < 10) "0$hour" else "" + hour) + ":"+
                (if (minute < 10) "0$minute" else "" + minute) + ":" +
                (if (second < 10) "0$second" else "" + second)

    }

    /**
     * 时长，数字放大显示，如 "5小时30分钟"
     */
    fun format(hours: String, minutes: String): CharSequence = SpannableStringBuilder()
        .append(hours, RelativeSizeSpan(1.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append("小时")
        .append(minutes, RelativeSizeSpan(1.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append("分钟")

    /**
     * Plain-text form of format without spans: "5" and "30" give "5小时30分钟".
     */
    fun formatPowerTime(hours: String, minutes: String) = "${hours}小时${minutes}分钟"

    /**
     * start 到 end 的文字换成 color
     */
    fun highlight(text: String, start: Int, end: Int, @ColorInt color: Int): CharSequence =
        SpannableStringBuilder(text).apply {
            // EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge uncolored; end is exclusive,
            // and indexes outside the text make setSpan throw.
            setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    // ---- Dates ----

    fun getCurrentTime(): String {
        // 24-hour clock in the default time zone, for example 09:05.
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis()))
    }
}
