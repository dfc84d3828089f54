/*
 * Groups a size total with a mutable list of AppInfo entries that starts empty.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

class CacheInfo : BaseEntity() {
    var mCleanSize : Long = 0
    var mCacheList: ArrayList<AppInfo> = ArrayList()
}
