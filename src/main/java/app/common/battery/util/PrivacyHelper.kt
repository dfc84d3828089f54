/*
 * Builds the privacy dialog's text as a SpannableStringBuilder and turns the two document titles
 * inside it into clickable spans that open HtmlWebActivity with the title and URL as extras. It
 * then shows a non-cancelable AlertDialog and enables link taps on its message.
 */
package app.common.battery.util

import android.app.Activity
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ads.ActionCallback
import app.battery.util.ProtocolUrls
import com.qb.battery.R
import com.qb.battery.module.setting.HtmlWebActivity

/**
 * 首次启动的隐私协议弹窗：同意后回调 onComplete，不同意则关闭页面
 */
object PrivacyHelper {

    fun show(activity: Activity, callback: ActionCallback) {
        val message = SpannableStringBuilder(activity.getString(R.string.privacy_dialog_content))
        link(activity, message, activity.getString(R.string.privacy_policy_text), ProtocolUrls.getPrivacyPolicyUrl())
        link(activity, message, activity.getString(R.string.user_agreement_text), ProtocolUrls.getUserAgreementUrl())
        // With setCancelable(false), the two buttons are the only way out, and the refuse path
        // never calls the callback.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_dialog_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree_text) { _, _ -> callback.onComplete() }
            .setNegativeButton(R.string.privacy_refuse_text) { _, _ -> activity.finish() }
            .show()
        // Set after show(), because the message view exists only from then on; without
        // LinkMovementMethod the spans would not react to taps.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun link(activity: Activity, text: SpannableStringBuilder, title: String, url: String?) {
        // Only the first occurrence of the title is linked, and text that lacks the title stays
        // plain. For example, a title of length 6 found at index 10 makes characters 10 to 15
        // clickable.
        val start = text.indexOf(title)
        if (start < 0) return
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                activity.startActivity(Intent(activity, HtmlWebActivity::class.java).putExtra("title", title).putExtra("url", url))
            }
        }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
