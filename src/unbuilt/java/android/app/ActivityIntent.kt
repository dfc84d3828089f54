/*
 * Extends BaseDelegateActivity and exposes itself to an ActivityDelegate through the ActivityHost
 * methods, so the delegate can set the window background and flags, finish the activity or detach
 * itself. Most lifecycle callbacks run super first and then the delegate, so the base class's
 * registration, injection and resume/pause reporting happen before the delegate sees the event.
 * Touch, back and navigate-up reach the delegate first. The class keeps its own id-to-view cache.
 */
package android.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.PersistableBundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import sdk.activity.ActivityDelegate
import sdk.activity.ActivityHost

// Forwards lifecycle, input and menu callbacks to an optional delegate.
open class `Activity$Intent` : BaseDelegateActivity(), ActivityHost {
    companion object {
        private const val TAG = "x"
    }

    /**
     * Each callback reads this once into a local. After detachDelegate sets it to null, every
     * callback runs only the default behaviour.
     */
    var delegate: ActivityDelegate? = null

    override fun attachBaseContext(newBase: Context?) {
        // With no delegate set yet, newBase itself is handed to super.
        super.attachBaseContext(delegate?.wrapBaseContext(newBase) ?: newBase)
    }

    override fun setWindowBackground(drawable: Drawable) {
        window.setBackgroundDrawable(drawable)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val d = delegate
        // The delegate's return value is dropped; the event always reaches super, whose result
        // decides whether it was consumed.
        d?.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun detachDelegate() {
        delegate = null
    }

    override fun finishActivity() {
        finish()
    }

    override fun setWindowFlags(flags: Int, mask: Int) {
        val window = window
        window.setFlags(flags, mask)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val d = delegate
        d?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        val d = delegate
        d?.onAttachFragment(fragment)
    }

    override fun onBackPressed() {
        val d = delegate
        // A missing delegate counts as not handled, so the default back behaviour runs.
        val handled = d?.onBackPressed() ?: false
        if (!handled) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val d = delegate
        d?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = delegate
        d?.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Super's result is discarded and the delegate's is returned. With no delegate this
        // returns false, and the menu is not shown.
        super.onCreateOptionsMenu(menu)
        val d = delegate
        return d?.onCreateOptionsMenu(menu) ?: false
    }

    override fun onDestroy() {
        super.onDestroy()
        val d = delegate
        d?.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val d = delegate
        d?.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        val d = delegate
        // Super runs first but its result is discarded; the delegate's answer is returned, or
        // false with no delegate.
        return d?.onOptionsItemSelected(item) ?: false
    }

    override fun onPause() {
        super.onPause()
        val d = delegate
        d?.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
        val d = delegate
        d?.onPostCreate(savedInstanceState, persistentState)
    }

    override fun onPostResume() {
        super.onPostResume()
        val d = delegate
        d?.onPostResume()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val d = delegate
        d?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        val d = delegate
        d?.onRestart()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        val d = delegate
        d?.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val d = delegate
        d?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val d = delegate
        // The framework's two-argument form comes here too, so the delegate saves on every path.
        d?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        val d = delegate
        d?.onStart()
    }

    override fun onStop() {
        super.onStop()
        val d = delegate
        d?.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        val d = delegate
        // The default navigate-up runs only when there is no delegate or it returns false.
        if (d != null && d.onSupportNavigateUp()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        val d = delegate
        d?.onTrimMemory(level)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        val d = delegate
        d?.onUserInteraction()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val d = delegate
        d?.onUserLeaveHint()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val d = delegate
        d?.onWindowFocusChanged(hasFocus)
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        // Passes straight to super; the delegate is not told about started activities.
        super.startActivity(intent, options)
    }

    /**
     * Both accessors return this activity, so a delegate reaches the activity and its context
     * through the host.
     */
    override fun getActivity(): AppCompatActivity = this

    override fun getContext(): Context = this

    /**
     * Separate from the private cache in BaseDelegateActivity; this class's overrides use only
     * this one.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Views cached before the layout is replaced stay in the map until this is called.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks a view up by id once and keeps it for later calls.
    override fun findCachedView(@androidx.annotation.IdRes resId: Int): View? {
        // Created on the first lookup, so clearing before any lookup does nothing.
        var map = viewCache
        if (map == null) {
            map = HashMap()
            viewCache = map
        }
        var view = map[resId]
        // A null result is stored but still reads as missing, so an id with no view is looked up
        // again on every call.
        if (view == null) {
            view = findViewById(resId)
            map[resId] = view
        }

        return view
    }
}
