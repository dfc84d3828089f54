/*
 * Turns a fetched version entry into either a short toast or an AlertDialog that offers the
 * download. of() builds an instance only for a live activity and returns null otherwise, so
 * callers must handle null.
 */
package app.core.battery.module.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.battery.util.ResourceHelper
import app.remote.model.AppVersionEntity
import app.ui.showToast
import com.qb.battery.R
import lib.common.util.ActivityHelper

/**
 * 版本更新弹窗
 */
class UpdateDialog private constructor(private val activity: Activity) {

    /**
     * @param silent 自动检查时为 true：已是最新版本时什么都不提示
     */
    fun showUpdate(entity: AppVersionEntity?, silent: Boolean) {
        // A null entry and a disabled one are treated alike. For example, a manual check (silent
        // false) with a null entry shows the latest-version toast, while an automatic check shows
        // nothing.
        if (entity == null || !entity.isEnabled) {
            if (!silent) ResourceHelper.resolve(R.string.update_latest_text).showToast()
            return
        }
        // A forced upgrade makes the dialog non-cancelable and drops the negative button, which
        // leaves the download as the only choice; it opens downloadUrl with ACTION_VIEW.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title_text, entity.version))
            .setMessage(entity.remark)
            .setCancelable(!entity.isForcedUpgrade)
            .setPositiveButton(R.string.update_confirm_text) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(entity.downloadUrl)))
            }
            .apply { if (!entity.isForcedUpgrade) setNegativeButton(R.string.update_cancel_text, null) }
            .show()
    }

    companion object {
        fun of(activity: Activity): UpdateDialog? =
            if (ActivityHelper.isActivityAlive(activity)) UpdateDialog(activity) else null
    }
}
