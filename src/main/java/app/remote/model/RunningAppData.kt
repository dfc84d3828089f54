/*
 * A mutable holder of running-app and memory figures. PhoneBoostingFragment reads mMemoryPercent
 * and mMemorySize and writes mCleanMemorySize and mBoostPercent.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

class RunningAppData : BaseEntity() {
    var mInstalledIndex: Int = 0
    var mRunningAppSize: Int = 0
    var mAppList: ArrayList<AppInfo> = ArrayList()
    var mMemorySize: Long = 0
    var mTotalMemorySize: Long = 0
    var mMemoryPercent: Float = 0f
    var mUsedMemorySize: Long = 0
    var mCleanMemorySize: Long = 0
    var mBoostPercent: Int = 0
}
