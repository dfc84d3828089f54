/*
 * Activity base that, after the platform's own resume, reports itself as a ScreenHost to the app's
 * screen tracker.
 */
package net.brisarex

import android.app.`Activity$Intent`
import lib.screen.ScreenHost
import net.app.BaseApp

@core.meta.ActivityMarker
abstract class AbsActivity : `Activity$Intent`(), ScreenHost {

    override fun onResume() {
        super.onResume()
        BaseApp.Companion.instance().screenTracker().onScreenResumed(this)
    }
}
