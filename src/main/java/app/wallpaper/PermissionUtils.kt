/*
 * Starts the system live-wallpaper chooser for a result under requestCode.
 */
package app.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Intent

object PermissionUtils {

    /**
     * 打开动态壁纸选择页，返回是否已打开
     */
    fun openLiveWallpaperChooser(activity: Activity, requestCode: Int): Boolean = try {
        activity.startActivityForResult(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), requestCode)
        true
    } catch (e: ActivityNotFoundException) {
        // No activity on the device handles the chooser, so the caller gets false and no result
        // will arrive.
        false
    }
}
