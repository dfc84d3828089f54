/*
 * Base activity for screens without a custom presenter. It supplies a plain BasePresenter and
 * routes getLayoutId and initData to getLayoutResId and initView. Because hideLoading is emptied
 * here, only dismissLoading closes the dialog that showLoading opens.
 */
package com.qb.battery.module.base

import android.os.Bundle
import app.base.BasePresenter
import app.base.BoostView

abstract class BasicActivity : BaseActivity<BoostView, BasePresenter<BoostView>>(), BoostView {

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun initData(savedInstanceState: Bundle?) {
        initView()
    }

    override fun createPresenter(): BasePresenter<BoostView>? {
        return BasePresenter()
    }

    override fun getLayoutId(): Int = getLayoutResId()

    override fun showError() {}

    override fun showLoading2() {}

    override fun hideLoading() {}

}
