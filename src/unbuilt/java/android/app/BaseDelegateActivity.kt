/*
 * Base activity that registers each instance with ActivityRegistry and runs Injector on it before
 * the AppCompat onCreate. It reports resume and pause to the SDK application's config after the
 * framework callbacks run, and keeps a lazily built id-to-view cache that subclasses may override.
 */
package android.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import sdk.activity.ActivityRegistry
import sdk.activity.Injector
import app.lifecycle.SdkApplication

open class BaseDelegateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both steps run before super.onCreate, so they happen before the framework's own create
        // work, including fragment restoration.
        ActivityRegistry.register(this)
        Injector.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val app = SdkApplication.getInstance()
        app.config.onActivityResumed(this)
    }

    override fun onPause() {
        super.onPause()
        val app = SdkApplication.getInstance()
        app.config.onActivityPaused(this)
    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks a view up by id once and keeps it for later calls.
    open fun findCachedView(@androidx.annotation.IdRes resId: Int): View? {
        var map = viewCache
        if (map == null) {
            map = HashMap()
            viewCache = map
        }
        var view = map[resId]
        // Entries stored as null read as missing, so absent ids are searched again on each call.
        if (view == null) {
            view = findViewById(resId)
            map[resId] = view
        }

        return view
    }
}
