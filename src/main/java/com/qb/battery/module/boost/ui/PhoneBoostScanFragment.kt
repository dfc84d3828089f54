/*
 * Runs the timed scan step of the phone boost. When the view is set up, it reads a running-app
 * count, animates the background gradient and status-bar colour, loops a Lottie animation, and
 * drives a percent counter from 0 to 100 over 3 seconds. When the counter ends, the fragment
 * either asks the host activity to show the running-app list or opens the result page, depending
 * on StaleChecker. Each callback checks ActivityHelper.isAlive first, because animations can
 * report after the fragment has gone.
 */
package com.qb.battery.module.boost.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import app.activity.CleanManager
import app.battery.util.ResourceHelper
import app.battery.util.StaleChecker
import com.gyf.immersionbar.ImmersionBar
import app.base.BasePresenter
import app.base.BoostView
import com.qb.battery.R
import com.qb.battery.module.base.BaseFragment
import com.qb.battery.module.result.ResultActivity
import com.qb.battery.widget.GradientView
import lib.common.util.ActivityHelper
import java.util.Random
import kotlin.properties.Delegates

class PhoneBoostScanFragment : BaseFragment<BoostView, BasePresenter<BoostView>>(), BoostView {

    private var runningAppCount: Int = 0
    private var mValueAnimator: ValueAnimator by Delegates.notNull()

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun showError() {

    }

    override fun lazyLoadData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_phone_boost_scan
    }

    override fun createPresenter(): BasePresenter<BoostView> {
        return BasePresenter()
    }

    override fun initView(view: View?) {
        //获取正在运行应用数量
        val runningAppData = CleanManager.peekRunningAppData()
        // With no peeked data, nextInt(4) yields 0 to 3, so the count falls back to a value from 3
        // to 6.
        runningAppCount = runningAppData?.mRunningAppSize ?: Random().nextInt(4) + 3
        // init bg gradient
        requireView().findViewById<GradientView>(R.id.gvGradient)
            .startColorAnimation(2200, 0xFF00C459.toInt(), 0, 0xFFFD6F5C.toInt(), object :
                GradientView.OnColorChangeListener {
                override fun onColorChange(color: Int) {
                    // requireActivity throws when the fragment is detached, so the status bar is
                    // only tinted while ActivityHelper reports the fragment alive.
                    if (ActivityHelper.isAlive(this@PhoneBoostScanFragment)) {
                        ImmersionBar.with(requireActivity()).statusBarColorInt(color).statusBarDarkFont(true)
                            .init()
                    }
                }
            })
        //init lottie
        val lottie = requireView().findViewById<LottieAnimationView>(R.id.lottiePhoneBoostScan)
        // Image references inside speed.json are looked up under the "images" assets folder.
        lottie.setImageAssetsFolder("images")
        lottie.setAnimation("speed.json")
        lottie.repeatCount = LottieDrawable.INFINITE
        lottie.playAnimation()
        //init anim
        mValueAnimator = ValueAnimator.ofInt(0, 100)
        mValueAnimator.duration = 3000
        mValueAnimator.interpolator = AccelerateDecelerateInterpolator()
        mValueAnimator.addUpdateListener { animation ->
            if (!ActivityHelper.isAlive(this)) return@addUpdateListener
            // The cast holds because the animator was built with ofInt.
            val current = animation.animatedValue as Int
            requireView().findViewById<TextView>(R.id.tvPercent).text =
                String.format(
                    ResourceHelper.getString(
                        R.string.percent_unit_text
                    ), current
                )
        }
        mValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (ActivityHelper.isAlive(this@PhoneBoostScanFragment)) {
                    onScanComplete()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        mValueAnimator.start()
    }

    override fun onDestroyView() {
        // The end callback's alive check keeps this cancel from moving the flow on.
        mValueAnimator.cancel()
        super.onDestroyView()
    }

    private fun onScanComplete() {
        // Hides the looping Lottie view so it does not stay visible under whatever replaces this
        // step.
        requireView().findViewById<View>(R.id.lottiePhoneBoostScan).visibility = View.INVISIBLE
        // Only a PhoneBoostActivity host can continue the flow; under any other host the scan just
        // stops here.
        if (activity != null && activity is PhoneBoostActivity) {
            // When the check reports expiry, the running-app list is shown; otherwise the flow
            // skips straight to the result page.
            if (StaleChecker.isPhoneBoostExpired()) {
                (activity as PhoneBoostActivity).showRunningAppFragment()
            } else {
                openResultPage()
            }
        }
    }

    private fun openResultPage() {
        val intent = Intent(hostActivity, ResultActivity::class.java)
        intent.putExtra("result_act", 121)
        intent.putExtra("result_fg_need_interest", true)
        intent.putExtra("result_fg_need_pre_load_ad", true)
        intent.putExtra("result_fg_need_show_value", false)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Finishing the host removes the boost screen, so back from the result page does not
        // return to it.
        hostActivity?.finish()
    }
}
