/*
 * Covers the app's launch path. It checks the consent dialog on first start, the sign-in and
 * config requests that follow, the wallpaper-chooser branch that a module switch selects, and the
 * return to the splash when MainActivity comes back from the background. Consent and the passport
 * id live in BatteryPreferences, while App.skipSplash and the AdSdk singleton carry state between
 * steps, so the tests that change them put them back before they end. The server behind AppRule
 * records guest registrations, device reports and config, and one test stops it to make the
 * requests fail.
 */
package com.qb.battery.module.home.ui

import android.app.Activity
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.activity.CleanManager
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.widget.dialog.LoadingDialog
import com.qb.adsdk.AdSdk
import com.qb.battery.App
import com.qb.battery.AppRule
import com.qb.battery.R
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @get:Rule
    val rule = AppRule()

    /**
     * Resolves the launcher activity from the package's launch intent, so the test follows
     * whatever entry point the manifest declares instead of naming a class.
     */
    private fun launch(): ActivityController<Activity> {
        val intent = rule.app.packageManager.getLaunchIntentForPackage(rule.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    @Test
    fun firstStartAgreeingSetsEverythingUpAndOpensMain() {
        val splash = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("隐私政策"))
        val ads = mutableListOf<Int>()
        // Counts the views added to the ad container, one for each ad shown there.
        splash.findViewById<FrameLayout>(R.id.adContainer)!!.setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: android.view.View?, child: android.view.View?) { ads += 1 }
            override fun onChildViewRemoved(parent: android.view.View?, child: android.view.View?) {}
        })

        // Agreeing starts the whole first-start chain: analytics and ad setup, guest registration,
        // the device report, the config fetch, the ad and the move to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        rule.waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(BatteryPreferences.getAgreePrivateFlag())
        assertEquals("official", UMConfigure.channel)
        assertTrue(AdSdk.getInstance().isAdEnabled)
        // the network answers may come after the ads
        rule.waitFor { BatteryPreferences.getPassportId().isNotEmpty() && BatteryPreferences.AD_CONFIG.isNotEmpty() && BatteryPreferences.APP_CONFIG.isNotEmpty() }
        // A single registered guest shows that registration ran once. Its uid must then be stored
        // as the passport id and handed to the ad SDK.
        val guest = rule.server.guests.values.single()
        assertEquals(guest.uid, BatteryPreferences.getPassportId())
        assertEquals(guest.token, BatteryPreferences.token)
        assertEquals(guest.uid, AdSdk.getInstance().userId)
        assertEquals(1, rule.server.deviceReports.size)
        assertTrue(BatteryPreferences.AD_CONFIG.contains("isEnable"))
        // The value for tag t1 comes from the config the server sent, so this proves the app
        // config was stored and parsed.
        assertEquals("清理不彻底", AppInfoHelper.getConfigValue("suggestionTags", "t1"))
        assertEquals(1, ads.size) // the first ad's dismissal moves on
        assertTrue(splash.isFinishing)
        assertTrue("recommand_private_argee_click" in MobclickAgent.events)
    }

    @Test
    fun refusingConsentClosesTheSplash() {
        val splash = launch().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Refusing finishes the splash. The empty guest map shows that no registration was made
        // without consent.
        rule.idle()
        assertTrue(splash.isFinishing)
        assertFalse(BatteryPreferences.getAgreePrivateFlag())
        assertTrue(rule.server.guests.isEmpty())
    }

    @Test
    fun laterStartSignsInWithTheStoredPassportAndOpensMain() {
        BatteryPreferences.setAgreePrivateFlag(true)
        BatteryPreferences.setPassportId("100777")
        // Running onCreate again makes the app read the stored consent and passport, as it would
        // on a real later start.
        rule.app.onCreate()
        assertTrue(AdSdk.getInstance().isAdEnabled)
        val splash = launch().get()
        val loading = ShadowDialog.getLatestDialog() // no consent dialog; loading while the requests run
        assertTrue(loading is LoadingDialog)
        rule.waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals("100777", AdSdk.getInstance().userId)
        // The stored passport id becomes the ad user id, and no new guest is registered.
        assertTrue(rule.server.guests.isEmpty())
        rule.waitFor { BatteryPreferences.APP_CONFIG.isNotEmpty() && !loading.isShowing }
        assertTrue("start_page" in MobclickAgent.events)
    }

    @Test
    fun returningWithAFailedGuestRegistrationStillOpensMain() {
        BatteryPreferences.setAgreePrivateFlag(true)
        // With the server stopped, the guest registration fails, yet the splash still moves on to
        // MainActivity.
        rule.server.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("extra_launch_flag", true)).setup().get()
        rule.waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun returningFromTheWallpaperChooserWithoutAnAdOpensMain() {
        // The AdSdk field initialized is switched off through reflection so that no splash ad is
        // shown. Its former value is kept so it can be restored at the end.
        val ads = AdSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        val adsWere = ads.get(AdSdk.getInstance())
        ads.set(AdSdk.getInstance(), false) // the splash switch is off
        BatteryPreferences.setAgreePrivateFlag(true)
        // The stored config sets the module switch bzmk to "1", which sends the splash to the
        // wallpaper chooser first.
        val stored = "{\"moduleSwitch\":\"{\\\"bzmk\\\":\\\"1\\\"}\"}"
        BatteryPreferences.setAppConfig(stored)
        val controller = launch()
        val splash = controller.get()
        rule.waitFor { shadowOf(splash).nextStartedActivity?.action == WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER }
        // Pausing and resuming stands for coming back from the chooser. With no ad to wait for,
        // the splash opens MainActivity at once and finishes.
        controller.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Waiting for the network answers keeps them from landing in a later test. After that, the
        // shared flags are reset.
        rule.waitFor { BatteryPreferences.APP_CONFIG != stored && BatteryPreferences.AD_CONFIG.isNotEmpty() }
        App.skipSplash = false
        ads.set(AdSdk.getInstance(), adsWere)
    }

    @Test
    fun returningFromTheBackgroundShowsTheSplashUnlessSkipped() {
        BatteryPreferences.setAgreePrivateFlag(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(rule.app).clearNextStartedActivities()
        // Stopping and restarting MainActivity imitates leaving the app and coming back. The
        // splash it starts carries extra_launch_flag set to true.
        main.pause().stop()
        rule.idle()
        main.restart().resume()
        rule.idle()
        val splash = shadowOf(rule.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertTrue(splash.getBooleanExtra("extra_launch_flag", false))

        // With skipSplash set, the same return starts nothing, and the flag is used up, so it
        // reads false afterwards.
        App.skipSplash = true
        main.pause().stop()
        rule.idle()
        main.restart()
        rule.idle()
        assertEquals(null, shadowOf(rule.app).nextStartedActivity)
        assertFalse(App.skipSplash)
    }

    @Test
    fun theModuleSwitchTakesTheWallpaperPath() {
        BatteryPreferences.setAgreePrivateFlag(true)
        // The server's config carries the same module switch as the stored one, so the answer that
        // replaces the stored config keeps the wallpaper path.
        rule.server.config["moduleSwitch"] = "{\"bzmk\":\"1\"}"
        val stored = "{\"moduleSwitch\":\"{\\\"bzmk\\\":\\\"1\\\"}\"}"
        BatteryPreferences.setAppConfig(stored)
        val splash = launch().get()
        rule.waitFor { shadowOf(splash).nextStartedActivity?.action == WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER }
        // On this path the splash stays open, marks the wallpaper setting as shown and sets
        // skipSplash. The background test shows that this flag suppresses the next splash.
        assertTrue(App.skipSplash)
        assertTrue(BatteryPreferences.isShowWallpaperSetting)
        assertFalse(splash.isFinishing)
        // the guest and config answers come after the chooser; left on their way, they could set
        // this config (bzmk 1) in the next test
        rule.waitFor { BatteryPreferences.APP_CONFIG != stored && BatteryPreferences.AD_CONFIG.isNotEmpty() }
        App.skipSplash = false
    }
}
