package app.battery.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.annotation.ColorInt

object TimeFormatter2 {

    /**
     * 时长，数字放大显示，如 "5小时30分钟"
     */
    fun format(hours: String, minutes: String): CharSequence = SpannableStringBuilder()
        .append(hours, RelativeSizeSpan(1.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append("小时")
        .append(minutes, RelativeSizeSpan(1.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append("分钟")

    fun formatPowerTime(hours: String, minutes: String) = "${hours}小时${minutes}分钟"

    /**
     * start 到 end 的文字换成 color
     */
    fun highlight(text: String, start: Int, end: Int, @ColorInt color: Int): CharSequence =
        SpannableStringBuilder(text).apply {
            setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
}
