/*
 * Reacts to package added, removed and replaced broadcasts and to boot completed. Added and
 * removed go to a listener held in the companion object, except for this app's own package.
 * Replaced and boot completed each record a tracking event through the SDK application's config.
 */
package com.external

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import packages.listener.PackageListener
import app.lifecycle.SdkApplication

class MainReceiver : android.content.BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val data = intent.data

        // An intent with a null or empty action is ignored.
        if (TextUtils.isEmpty(action)) {
            return
        }

        // For a package URI such as package:com.example.app the scheme-specific part is
        // com.example.app; with no data it is null.
        val realPackage = data?.schemeSpecificPart
        when (action) {
            Intent.ACTION_PACKAGE_ADDED -> if (listener != null && !TextUtils.equals(realPackage, context.packageName)) {
                listener!!.onPackageAdded(realPackage)
            }
            Intent.ACTION_PACKAGE_REMOVED -> if (listener != null && !TextUtils.equals(realPackage, context.packageName)) {
                listener!!.onPackageRemoved(realPackage)
            }
            Intent.ACTION_PACKAGE_REPLACED -> {
                SdkApplication.get().config.trackEvent("ev_act_pkg_rep")
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                SdkApplication.get().config.trackEvent("ev_act_bt_comp")
            }
        }
    }

    companion object {
        const val TAG = "scene.core.R1Receiver"

        /**
         * Shared by every receiver instance; while it is null, added and removed broadcasts are
         * ignored.
         */
        private var listener: PackageListener? = null

        fun setListener(newListener: PackageListener?) {
            listener = newListener
        }
    }
}
