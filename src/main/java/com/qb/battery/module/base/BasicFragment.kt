/*
 * Fragment counterpart of BasicActivity. It supplies a plain BasePresenter, routes getLayoutId and
 * initView to getLayoutResId and onViewReady, and leaves the lazy load and view callbacks empty.
 */
package com.qb.battery.module.base

import android.view.View
import app.base.BasePresenter
import app.base.BoostView

abstract class BasicFragment : BaseFragment<BoostView, BasePresenter<BoostView>>(), BoostView {

    abstract fun getLayoutResId(): Int

    abstract fun onViewReady(rootView: View?)

    override fun initView(view: View?) {
        onViewReady(view)
    }

    /**
     * With this empty, the one-time lazy load only calls onLoadData.
     */
    override fun lazyLoadData() {}

    override fun getLayoutId(): Int = getLayoutResId()

    override fun createPresenter(): BasePresenter<BoostView> = BasePresenter()

    override fun showError() {}

    override fun showLoading2() {}

    override fun hideLoading() {}

}
