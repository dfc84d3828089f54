/*
 * Reads string resources from the application context; get and resolve are aliases of getString,
 * and instance returns this same object.
 */
package app.battery.util

import androidx.annotation.StringRes
import com.qb.battery.App

/**
 * 字符串资源，经 App.instance 读取
 */
object ResourceHelper {

    val instance get() = this

    fun getString(@StringRes id: Int): String = App.instance.getString(id)

    fun get(@StringRes id: Int) = getString(id)

    fun resolve(@StringRes id: Int) = getString(id)
}
