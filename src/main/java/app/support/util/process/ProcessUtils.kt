/*
 * Treats the process as the main one when its name equals the package name.
 */
package app.support.util.process

import android.app.Application
import android.content.Context

object ProcessUtils {
    fun isMainProcess(context: Context): Boolean = Application.getProcessName() == context.packageName
}
