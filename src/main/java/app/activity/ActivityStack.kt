/*
 * Keeps one shared, lazily created stack of activities so callers can push, look up, remove and
 * finish them, close every screen, and optionally end the process. addActivity and pushActivity
 * create the backing Stack on first use. Before that, the lookup methods return null.
 */
package app.activity

import android.app.Activity
import java.util.Stack
import kotlin.system.exitProcess

object ActivityStack {

    /**
     * Null until the first add or push. Entries are nullable, so null can be stored.
     */
    private var stack: Stack<Activity?>? = null
    private val TAG: String = ActivityStack::class.java.simpleName

    @Synchronized
    fun addActivity(activity: Activity?): Activity? {
        if (stack == null) {
            stack = Stack()
        }
        stack?.add(activity)
        return activity
    }

    fun exitApp(isBackground: Boolean?) {
        try {
            finishAll()
        } catch (e: Exception) {
            // ignored; finally still decides whether to exit
        } finally {
            // true keeps the process running after the screens close; false ends it with exit
            // status 0.
            if (!isBackground!!) {
                exitProcess(0)
            }
        }
    }

    @Synchronized
    fun containsActivity(activity: Activity?): Boolean? {
        return stack?.contains(activity)
    }

    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            stack?.remove(activity)
            activity.finish()
        }
    }

    fun finishActivitiesOf(cls: Class<*>) {
        if (stack != null) {
            // iterate over a copy, the stack is modified inside the loop
            for (activity in stack!!.toList()) {
                // Compares the exact runtime class, so subclasses of cls are not finished.
                if (activity!!.javaClass == cls) {
                    stack!!.remove(activity)
                    finishActivity(activity)
                }
            }
        }
    }

    fun finishAll() {
        try {
            // Walks from the top index down to 0, so the newest activity finishes first: size 3
            // visits 2, 1, 0. Each finish removes only entries at or above the current index, so
            // the lower indices stay valid.
            var i = getStackSize()!! - 1
            while (i >= 0) {
                val activity = stack?.get(i)
                if (activity != null) {
                    finishActivity(activity)
                }
                i--
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Drops what is left, such as null entries the loop skipped.
        stack?.clear()
    }

    @Synchronized
    fun getActivity(location: Int): Activity? {
        return stack?.get(location)
    }

    fun getStack(): Stack<Activity?> {
        return stack!!
    }

    @Synchronized
    fun getStackSize(): Int? {
        return stack?.size
    }

    @Synchronized
    fun pushActivity(activity: Activity?): Activity {
        if (stack == null) {
            stack = Stack()
        }
        return stack?.push(activity)!!
    }

    @Synchronized
    fun removeActivityAt(location: Int): Activity? {
        return stack?.removeAt(location)
    }

    @Synchronized
    fun removeActivity(activity: Activity?): Boolean? {
        return stack?.remove(activity)
    }

    /**
     * Unlike finishActivity, this only drops the entry and does not finish the activity.
     */
    fun removeFromStack(activity: Activity?) {
        if (activity != null) {
            stack?.remove(activity)
        }
    }
}
