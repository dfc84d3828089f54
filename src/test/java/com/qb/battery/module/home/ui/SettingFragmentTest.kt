/*
 * Exercises the settings tab of MainActivity: the feedback form, the two agreement pages and the
 * manual update check. settings() opens the tab and then clears the record of started activities,
 * so open() returns exactly the intent that the clicked row starts. That intent is then handed to
 * a fresh Robolectric build of the target activity.
 */
package com.qb.battery.module.home.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import app.battery.util.BatteryPreferences
import com.google.gson.Gson
import com.qb.battery.AppRule
import com.qb.battery.R
import com.qb.battery.module.setting.FeedBackActivity
import com.qb.battery.module.setting.HtmlWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {

    @get:Rule
    val rule = AppRule()

    private fun settings() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        rule.idle()
        it.findViewById<View>(R.id.clSettingTab).performClick()
        // Without this clear, nextStartedActivity could return an intent started while
        // MainActivity came up, rather than the one a row click starts.
        shadowOf(rule.app).clearNextStartedActivities()
    }

    private fun open(main: MainActivity, id: Int): Intent {
        main.findViewById<View>(id).performClick()
        return shadowOf(rule.app).nextStartedActivity
    }

    @Test
    fun feedbackSubmitsTheTagsAndTheText() {
        // The app config holds suggestionTags as a JSON string inside JSON. Each value becomes one
        // checkbox, in the order given.
        BatteryPreferences.setAppConfig(Gson().toJson(mapOf("suggestionTags" to """{"t1":"太耗电","t2":"其它"}""")))
        val feedback = Robolectric.buildActivity(FeedBackActivity::class.java, open(settings(), R.id.clFeedBack)).setup().get()
        assertEquals("意见反馈", feedback.text(R.id.toolbarTitleTv))
        val tags = feedback.findViewById<LinearLayout>(R.id.llTags).children.map { it as CheckBox }.toList()
        assertEquals(listOf("太耗电", "其它"), tags.map { it.text.toString() })

        // Submitting with no text only shows a toast. The 500 ms idle gives any request time to
        // reach the server before the test checks that none did.
        feedback.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        rule.idle(500)
        assertTrue(rule.server.feedback.isEmpty())

        tags[1].performClick()
        // As the expected body shows, the surrounding spaces are trimmed and only the checked tag
        // is sent.
        feedback.findViewById<EditText>(R.id.etContent).setText(" 扫描太慢 ")
        feedback.findViewById<Button>(R.id.btnSubmit).performClick()
        rule.waitFor { feedback.isFinishing }
        assertEquals("""{"tags":["其它"],"content":"扫描太慢"}""", rule.server.feedback.single().toString())
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyPolicyAndUserAgreementOpenTheWebPage() {
        val main = settings()
        // Each triple holds the row to click, the expected toolbar title and the last path segment
        // of the page that the WebView must load.
        for ((id, title, page) in listOf(Triple(R.id.clPrivacyAgreement, "隐私政策", "privacy"), Triple(R.id.clUserAgreement, "用户协议", "user"))) {
            val web = Robolectric.buildActivity(HtmlWebActivity::class.java, open(main, id)).setup().get()
            assertEquals(title, web.text(R.id.toolbarTitleTv))
            assertEquals("https://h5.app.example/h5/protocol/$page", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun updateCheckShowsTheNewerVersionOrSaysTheAppIsLatest() {
        // With 1.0.0 as the server's latest version, the check ends with the already-latest toast
        // and shows no dialog.
        rule.server.latestVersion = "1.0.0"
        val main = settings()
        main.findViewById<View>(R.id.clAppUpdate).performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertNull(ShadowDialog.getLatestDialog())

        // A higher version on the server produces a dialog titled with that version, with the
        // server's change notes as its message.
        rule.server.latestVersion = "1.2.0"
        main.findViewById<View>(R.id.clAppUpdate).performClick()
        rule.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("发现新版本 1.2.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("1. 清理扫描更快\n2. 修复已知问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button starts an activity whose data is a download address under the
        // server's base URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.idle()
        assertEquals(rule.server.baseUrl + "download/battery-1.1.0.apk", shadowOf(rule.app).nextStartedActivity.dataString)
    }
}
