// Stand-in for Alibaba's device id (com.ut.device.UTDevice): a random 24-character id made on first use
// and kept in the app's default SharedPreferences.
package com.ut.device

import android.content.Context

object UTDevice {
    private const val KEY = "utdid"
    private val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

    @JvmStatic
    @Synchronized
    fun getUtdid(context: Context?): String {
        val app = context!!.applicationContext ?: context
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: (1..24).map { chars.random() }.joinToString("")
            .also { prefs.edit().putString(KEY, it).apply() }
    }
}
