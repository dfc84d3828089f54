/*
 * Each read of splashSwitch builds a new AppSettings whose enabled flag comes from
 * CleanManager.isAdEnabled() at that moment.
 */
package app.common.battery.util

import app.activity.CleanManager
import app.settings.AppSettings

object AdSwitch {

    /**
     * 开屏广告开关：广告 SDK 初始化后打开
     */
    val splashSwitch get() = AppSettings().apply { enabled = CleanManager.isAdEnabled() }
}
