/*
 * Plays a three-second scan animation and then sends the user on, depending on StaleChecker: to
 * the host's rubbish page when the phone clean is expired, otherwise to the result screen. While
 * the scan runs, it preloads a native ad under the key "l301" and listens for that key's load and
 * load-error events. The animator counts from 0 to 100 and triggers the routing on its last value;
 * onDestroyView cancels it.
 */
package com.qb.battery.module.clean

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.task.TaskName
import app.battery.util.AdCacheManager
import app.battery.util.ResourceHelper
import app.battery.util.RotationAnimHelper
import app.battery.util.StaleChecker
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.module.result.ResultActivity
import com.gyf.immersionbar.ImmersionBar
import lib.common.util.ActivityHelper
import kotlin.properties.Delegates
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhoneCleanScanFragment : BasicFragment() {

    override fun getLayoutResId(): Int =
        R.layout.fragment_phone_clean_scan

    /**
     * Stays null until an ad event arrives, then becomes true for a load or false for a load
     * error.
     */
    private var adLoaded : Boolean? = null
    private var ready = false
    private var mAnimator by Delegates.notNull<ValueAnimator>()

    override fun onViewReady(view: View?) {
        ImmersionBar.with(hostActivity!!).statusBarColorInt(ContextCompat.getColor(hostActivity!!, R.color.color_main)).statusBarDarkFont(true).init()
        AdCacheManager.instance.loadNativeExpress(hostActivity!!, "l301")
        RotationAnimHelper.startRotation(this.view?.findViewById<ImageView>(R.id.ivScan))
        startScanAnimation()
    }

    /**
     * Because it is sticky, an ad event posted before this subscriber registered is still
     * delivered, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAdEvent(event: TaskName) {
        if (event.name == "l301") {
            adLoaded = true
            if (ready) {
                navigateAfterScan()
            }
        } else if (event.name == "l301AD_LOAD_ERROR") {
            adLoaded = false
            if (ready) {
                navigateAfterScan()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mAnimator.cancel()
    }

    /**
     * Expired shows the rubbish page inside the host; not expired leaves this screen for the
     * result page.
     */
    private fun navigateAfterScan() {
        if (StaleChecker.isPhoneCleanExpired()) {
            (hostActivity as PhoneCleanActivity?)?.showRubbishFragment()
        } else {
            openResultPage()
        }
    }

    private fun openResultPage() {
        val intent = Intent(hostActivity, ResultActivity::class.java)
        intent.putExtra("result_act", 122)
        intent.putExtra("result_fg_need_interest", true)
        intent.putExtra("result_fg_need_pre_load_ad", true)
        intent.putExtra("result_fg_need_show_value", false)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Finishing the host after starting the result screen means Back from the results does not
        // return to the scan.
        hostActivity?.finish()
    }

    private fun startScanAnimation() {
        mAnimator = ValueAnimator.ofInt(0, 100)
        // The animation is linear over 3000 ms, so the label moves up about one percent every 30
        // ms.
        mAnimator.duration = 3000L
        mAnimator.interpolator = LinearInterpolator()
        // Frames are ignored once ActivityHelper reports the fragment as not alive, before
        // requireView is reached.
        mAnimator.addUpdateListener { animation ->
            if (!ActivityHelper.isAlive(this@PhoneCleanScanFragment)) {
                return@addUpdateListener
            }

            val currentValue = animation.animatedValue as Int
            requireView().findViewById<TextView>(R.id.tvPhoneCleanScanProgress).text =
                String.format(ResourceHelper.getString(R.string.percent_unit_text), currentValue)
            // ofInt reaches 100 only on the final frame, so this branch runs once per animation.
            if (currentValue == 100) {
                navigateAfterScan()
            }
        }
        mAnimator.start()
    }
}
