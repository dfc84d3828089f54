package com.external

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import com.qb.battery.AppRule
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainReceiverTest {

    @get:Rule
    val rule = AppRule()

    /** As the system does: the manifest's receiver for the intent, a new instance per broadcast
     *  (Robolectric's own sendBroadcast merges the receiver's filters and drops their data scheme). */
    private fun broadcast(intent: Intent) {
        val receiver = rule.app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(rule.app, intent)
    }

    @Test
    fun bootAndReplaceAreTrackedAndPackageChangesWithoutListenerDoNothing() {
        MobclickAgent.events.clear()
        for (action in listOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED)) {
            broadcast(Intent(action, Uri.parse("package:com.example.app1")))
        }
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("ev_act_pkg_rep", "ev_act_bt_comp"), MobclickAgent.events)
    }
}
