/*
 * Shows a confirmation dialog whose message carries the uncleaned size, formatted by
 * AppInfoHelper.formatFileSize, and routes the positive button to Callback.onConfirm and the
 * negative button to Callback.onCancel.
 */
package app.battery.core.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.battery.util.AppInfoHelper
import com.qb.battery.R

/**
 * 离开清理页前的确认：还有多少垃圾未清理
 */
object ExitCleanDialog {

    interface Callback {
        fun onConfirm()
        fun onCancel()
    }

    fun show(activity: Activity, cleanSize: Long, callback: Callback) {
        // The dialog stays cancelable, so dismissing it with Back calls neither callback.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.exit_clean_dialog_text, AppInfoHelper.formatFileSize(cleanSize)))
            .setPositiveButton(R.string.exit_clean_confirm_text) { _, _ -> callback.onConfirm() }
            .setNegativeButton(R.string.exit_clean_cancel_text) { _, _ -> callback.onCancel() }
            .show()
    }
}
