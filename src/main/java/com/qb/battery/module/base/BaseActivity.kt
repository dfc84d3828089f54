/*
 * Base activity that ties a presenter, an EventBus subscription, activity-stack tracking and Umeng
 * pause/resume reporting to the lifecycle, and manages an optional toolbar whose title is shown in
 * a separate TextView. onCreate runs a fixed order: beforeCreate, layout inflation, toolbar
 * lookup, presenter creation and attach, registration, then the initData, initObserver and
 * loadData hooks. onDestroy detaches the presenter, leaves the stack and unregisters.
 */
package com.qb.battery.module.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.activity.ActivityStack
import app.task.TaskBase
import app.base.BasePresenter
import app.base.BoostView
import app.widget.dialog.LoadingDialog
import com.qb.battery.R
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The suppression covers the cast of this to V in onCreate, which is unchecked because of type
 * erasure.
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseActivity<V : BoostView, P : BasePresenter<V>> : AppCompatActivity(), BoostView {
    var presenter: P? = null
    val mPresenter: P? get() = presenter
    private var loadingDialog: LoadingDialog? = null
    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null


    /**
     * 设置Toolbar背景颜色
     */
    open fun setToolbarColor(colorRes: Int?) {
        // The safe call skips evaluating the argument when there is no toolbar, so a null colorRes
        // only throws when a toolbar exists.
        getToolbar()?.setBackgroundColor(ContextCompat.getColor(this, colorRes!!))
    }

    /**
     * 设置Toolbar标题
     */
    open fun setToolbarTitle(title: CharSequence?) {
        getToolbar()?.title = title
        setSupportActionBar(getToolbar())
    }

    /**
     * 设置Toolbar
     */
    open fun setToolbar(title: CharSequence, colorRes: Int? = R.color.color_00c459) {
        setToolbarColor(colorRes)
        setToolbarTitle(title)
    }

    /**
     * 设置页面标题
     */
    open fun setPageTitle(title: CharSequence?) {
        // titleView is bound only when R.id.toolbar was found, so this fallback reaches a toolbar
        // only through a subclass that overrides getToolbar.
        if (titleView != null) {
            titleView!!.text = title
        } else {
            getToolbar()?.title = title
            setSupportActionBar(getToolbar())
        }
    }

    /**
     * 显示LoadingDialog
     */
    override fun showLoading() {
        // One dialog is created lazily and reused by every later call.
        if (loadingDialog == null) loadingDialog = LoadingDialog(this)
        loadingDialog?.show()
    }

    /**
     * Delegating means a subclass overriding dismissLoading changes hideLoading too.
     */
    override fun hideLoading() = dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // beforeCreate runs before setContentView, so it suits work that must precede inflation.
        beforeCreate()
        setContentView(getLayoutId())
        // Must follow setContentView because it looks up views in the inflated layout.
        initToolbar()
        // The presenter is attached before the init hooks run, so they can already use it.
        presenter = createPresenter()
        presenter?.attachView(this as V)
        // EventBus rejects a subscriber with no @Subscribe method; onMessageEvent below provides
        // one.
        EventBus.getDefault().register(this)
        ActivityStack.addActivity(this)
        // Both initData overloads run, the abstract one first.
        initData(savedInstanceState)
        initData()
        initObserver()
        loadData()
    }


    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
        ActivityStack.removeActivity(this)
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, so the icon and listener are
        // re-applied every time.
        if (getToolbar() != null && isBackNavigationEnabled()) {
            setupBackNavigation()
        }
    }

    /**
     * 获取Toolbar
     */
    open fun getToolbar(): Toolbar? {
        // Every call re-applies the white title colour; an override that skips super loses it.
        toolbar?.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        return toolbar
    }

    abstract fun getLayoutId(): Int

    /**
     * 初始化Toolbar
     */
    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            // A layout with R.id.toolbar must also contain R.id.toolbarTitleTv, or this cast fails
            // on null.
            titleView = findViewById<View>(R.id.toolbarTitleTv) as TextView
            setSupportActionBar(findViewById(R.id.toolbar))
            // The title shows in toolbarTitleTv, not as the action bar's own title.
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }


    open fun dismissLoading() {
        // A no-op when showLoading was never called or the dialog is already closed.
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }


    /**
     * Override to return false to keep the toolbar without a back icon.
     */
    open fun isBackNavigationEnabled(): Boolean = true

    /**
     * 初始化返回键
     */
    private fun setupBackNavigation() {
        getToolbar()?.setNavigationIcon(R.drawable.ic_back)
        getToolbar()?.setNavigationOnClickListener { onBackPressed() }
    }

    open fun beforeCreate() {}

    abstract fun createPresenter(): P?

    abstract fun initData(savedInstanceState: Bundle?)

    open fun initData() {}

    open fun initObserver() {}

    open fun loadData() {}

    /**
     * Unlike the private overload, this only sets the page title.
     */
    protected fun initToolbar(title: CharSequence?) = setPageTitle(title)

    fun setTitleBar(title: CharSequence?) = setPageTitle(title)

    /**
     * Delivered on the main thread; the default body ignores the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: TaskBase?) {}

}
