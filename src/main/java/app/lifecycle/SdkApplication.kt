/*
 * Base Application that stores itself as a process-wide singleton and, on creation, starts
 * analytics and screen monitoring in the main process. attachBaseContext sets the instance before
 * onCreate runs, so the companion getters work from then on. Reading them earlier throws, because
 * instance is lateinit. onCreate then calls initSdk, and ScreenListener passes foreground events
 * on to the analytics manager.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.CallSuper
import app.core.Config
import app.core.DefaultConfig
import app.core.analytics.AnalyticsManager
import app.support.EventTracker
import app.support.state.StateStore
import app.support.util.process.ProcessUtils
import com.main.ScreenMonitor
import keepalive.annotation.KeepAlive

@KeepAlive
abstract class SdkApplication : Application() {
    /**
     * Starts as DefaultConfig and may be replaced at any time, since it is a var.
     */
    var config: Config = DefaultConfig()
    val stateStore = StateStore()
    val eventTracker = EventTracker()

    override fun attachBaseContext(base: Context?) {
        // Set before super so the instance is already in place for any code that runs during base
        // context setup.
        instance = this
        super.attachBaseContext(base)
    }

    /**
     * Subclasses may add their own setup but must call super, or analytics and screen monitoring
     * never start.
     */
    @CallSuper
    open fun initSdk() {
        // Other processes of the app skip both steps.
        if (ProcessUtils.isMainProcess(this)) {
            AnalyticsManager.instance.start()
            ScreenMonitor.getInstance().register(ScreenListener(), null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        initSdk()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        super.startActivity(intent, options)
    }

    class ScreenListener : ScreenMonitor.Callback {
        override fun onForeground() {
            AnalyticsManager.instance.onForeground()
        }

        override fun onBackground() {}
        override fun onTick() {}
    }

    companion object {
        private lateinit var instance: SdkApplication

        /**
         * getInstance, get and requireInstance all return the same stored instance.
         */
        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun get() = instance

        var activityCallback: ((Activity) -> Boolean)? = null
        var contextCallback: ((Context) -> Unit)? = null
        fun requireInstance(): SdkApplication {
            return instance
        }
    }
}
