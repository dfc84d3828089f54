/*
 * Describes one installed app for list display; its item type depends on whether a foreground-time
 * string has been set.
 */
package app.remote.model

import android.graphics.drawable.Drawable
import app.keepalive.base.BaseEntity
import com.chad.library.adapter.base.entity.MultiItemEntity

class AppInfo : BaseEntity(), MultiItemEntity {

    var icon: Drawable? = null
    var appName: String? = null
    var packageName: String? = null
    var apkSize: Long = 0
    var memorySize: Long = 0
    var cacheSize: Long = 0
    var apkFile: String? = null
    var isSD: Boolean = false
    var isUserApp: Boolean = false
    var lastUpdateTime: Long = 0
    var selected: Boolean = false // 是否选中

    var totalTimeInForeground: Long = 0L//总的前台时间
    var totalTimeInForegroundStr: String = ""//前台时间的字符串形式，为空时条目类型为1
    var id: Int = 0
    /**
     * Returns 1 while totalTimeInForegroundStr is empty, which is its default. Returns 2 once any
     * text is assigned, for example "5 min".
     */
    override fun getItemType(): Int {
        return if (totalTimeInForegroundStr==""){
            1
        }else{
            2
        }
    }

}
