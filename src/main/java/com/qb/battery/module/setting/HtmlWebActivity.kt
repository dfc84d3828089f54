/*
 * Sets the page title from the intent's "title" extra and loads its "url" extra into the WebView;
 * without a url the WebView stays blank.
 */
package com.qb.battery.module.setting

import android.webkit.WebView
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity

/**
 * 隐私政策、用户协议等网页：标题取 "title"，地址取 "url"
 */
class HtmlWebActivity : BasicActivity() {

    override fun getLayoutResId() = R.layout.activity_html_web

    override fun initView() {
        setPageTitle(intent.getStringExtra("title"))
        intent.getStringExtra("url")?.let { findViewById<WebView>(R.id.webView).loadUrl(it) }
    }
}
