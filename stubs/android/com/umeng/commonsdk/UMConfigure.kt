// Stand-in for UMeng's initialisation (com.umeng.commonsdk.UMConfigure): keeps what it was given, in
// memory; the events themselves go to the MobclickAgent stand-in.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    var appKey: String? = null
        private set

    @JvmStatic
    var channel: String? = null
        private set

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String?, deviceType: Int, pushSecret: String?) {
        this.appKey = appKey
        this.channel = channel
    }
}
