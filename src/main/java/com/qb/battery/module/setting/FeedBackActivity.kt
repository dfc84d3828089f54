/*
 * Builds a feedback form from the tag list read out of config. Each tag gets a CheckBox whose
 * state is written back into that tag's select flag. submit trims the typed text and rejects it if
 * empty. Otherwise it sends the selected tag values with the text through ConfigRepository and
 * closes the page only when that succeeds.
 */
package com.qb.battery.module.setting

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import app.battery.util.AppInfoHelper
import app.battery.util.ResourceHelper
import app.keepalive.base.Callback
import app.remote2.ConfigRepository
import app.remote2.KeyValueEntry
import app.remote2.model.ParamEntity
import app.ui.showToast
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity

/**
 * 意见反馈：标签来自配置的 suggestionTags
 */
class FeedBackActivity : BasicActivity() {

    private val repository = ConfigRepository()

    /**
     * Reads keys t1, t2 and so on in order and stops at the first missing or empty value. If t1
     * and t2 are set but t3 is not, there are two tags, and t4 is never read. This runs when the
     * activity object is constructed, before initView.
     */
    private val tags = generateSequence(1) { it + 1 }
        .map { KeyValueEntry().apply { key = "t$it"; value = AppInfoHelper.getConfigValue("suggestionTags", key) ?: "" } }
        .takeWhile { it.value.isNotEmpty() }
        .toList()

    override fun getLayoutResId() = R.layout.activity_feedback

    override fun initView() {
        setPageTitle(ResourceHelper.resolve(R.string.feedback_title_text))
        val tagLayout = findViewById<LinearLayout>(R.id.llTags)
        for (tag in tags) {
            tagLayout.addView(CheckBox(this).apply {
                text = tag.value
                setOnCheckedChangeListener { _, checked -> tag.select = checked }
            })
        }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.etContent).text.toString().trim()
        if (content.isEmpty()) {
            ResourceHelper.resolve(R.string.feedback_empty_hint_text).showToast()
            return
        }
        // Selected tags keep their config order.
        val param = ParamEntity(tags.filter { it.select }.map { it.value }, content)
        repository.submitParam(param, object : Callback<Any> {
            override fun onSuccess(data: Any) {
                ResourceHelper.resolve(R.string.feedback_success_text).showToast()
                finish()
            }

            // On failure or error the page stays open and shows no message, so the user can submit
            // again.
            override fun onFail(msg: String?) {}

            override fun onError() {}

            override fun onComplete() {}
        })
    }
}
