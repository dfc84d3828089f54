package com.qb.battery.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView

/**
 * A home button: its picture above its text (drawableTop in the layout), part of the text highlighted.
 */
class VerPicTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * Shows text with the characters from start (inclusive) to end (exclusive) in color.
     */
    fun setHighlightText(text: String, start: Int, end: Int, @ColorInt color: Int) {
        val span = SpannableString(text)
        span.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setText(span)
    }
}
