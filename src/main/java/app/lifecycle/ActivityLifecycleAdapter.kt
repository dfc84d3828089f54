/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty body, so a subclass overrides
 * only the callbacks it needs. The class is abstract and holds no state, and any event a subclass
 * does not override is simply ignored.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * A subclass gets these events once it is passed to
 * Application.registerActivityLifecycleCallbacks. Each pre and post variant runs before and after
 * its main callback.
 */
abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPreStarted(activity: Activity) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPostStarted(activity: Activity) {}
    override fun onActivityPreResumed(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPostResumed(activity: Activity) {}
    override fun onActivityPrePaused(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityPostPaused(activity: Activity) {}
    override fun onActivityPreStopped(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPostStopped(activity: Activity) {}
    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPreDestroyed(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPostDestroyed(activity: Activity) {}
}
