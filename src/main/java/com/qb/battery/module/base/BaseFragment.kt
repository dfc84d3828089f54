/*
 * Base fragment that inflates a layout, creates and attaches a presenter, registers with EventBus
 * once the view exists, and runs a one-time lazy load on resume. isViewCreated and isDataLoaded
 * gate that lazy load. Show and hide transactions are forwarded to onHidden and onVisible.
 */
package com.qb.battery.module.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.task.TaskBase
import app.base.BasePresenter
import app.base.BoostView
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("UNCHECKED_CAST")
abstract class BaseFragment<V : BoostView, P : BasePresenter<V>> : Fragment() {
    /**
     * Reading presenter before onViewCreated assigns it throws IllegalStateException, so
     * mPresenter throws rather than returning null.
     */
    var presenter: P by Delegates.notNull()
    val mPresenter: P? get() = presenter
    private var rootView: View? = null
    private var isViewCreated: Boolean = false // 视图是否已经初始化
    private var wasVisible: Boolean = false
    private var isDataLoaded: Boolean = false // 数据是否已经加载
    var isLoaded: Boolean = false
    var hostActivity: Activity? = null
    abstract fun getLayoutId(): Int
    abstract fun createPresenter(): P
    abstract fun lazyLoadData()
    abstract fun initView(view: View?);
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        hostActivity = context as Activity

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the layout root's XML layout params are not applied.
        rootView =   inflater.inflate(getLayoutId(),null)
        isViewCreated = true
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        isViewCreated = false
        presenter.detachView()
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        hostActivity = null
    }

    override fun onResume() {
        super.onResume()
        lazyLoad()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = createPresenter()
        // onViewCreated runs again when the view is recreated, while registration lasts until
        // onDestroy, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        initView(rootView)
        presenter.attachView(this as V)
        initData()
        initObserver()
        loadData()
    }



    private fun lazyLoad() {
        // The first onResume after the view exists runs both hooks and sets the flag; later
        // resumes skip them.
        if (isViewCreated && !isDataLoaded) {
            lazyLoadData()
            onLoadData()
            // Never reset here, so a recreated view does not trigger another lazy load.
            isDataLoaded = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: TaskBase?) {}

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onHidden() else onVisible()
    }

    open fun initData() {}

    open fun initObserver() {}

    open fun loadData() {}

    open fun onLoadData() {}

    open fun onHidden() {}

    open fun onVisible() {}


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Below API 23 the host is stored here as well as in onAttach(Context).
        if (Build.VERSION.SDK_INT < 23) {
            hostActivity = activity
        }
    }


}
