/*
 * Shows a timed phone-cleaning animation, then opens ResultActivity, but only after two separate
 * signals have both arrived. initCleaningView starts a 3-second counter that scales cleanSize
 * upward and drives updateBackground, while a full-screen video ad is requested. The end of the
 * counter sets animationFinished, and onAdEvent records the ad outcome in adLoaded. Whichever of
 * the two arrives second calls animateResultReveal, whose slide-up animation ends in
 * reportAndNavigate. That method saves cleaning stats, posts task events, and either shows the ad
 * or opens the result screen directly.
 */
package com.qb.battery.module.clean

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.module.result.ResultActivity
import com.gyf.immersionbar.ImmersionBar
import app.task.TaskIdRecord
import app.task.TaskName
import app.activity.CleanManager
import app.battery.util.AdCacheManager
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.ResourceHelper
import app.ui.getScreenHeight
import app.task.TaskIdHolder
import lib.common.util.ActivityHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs

class PhoneCleaningFragment : BasicFragment() {

    /**
     * Read from the arguments in initCleaningView. The counter text shows a growing share of it,
     * and reportAndNavigate adds it to the saved totals.
     */
    private var cleanSize: Long = 0

    companion object {
        private const val ARG_CLEAN_SIZE = "arg_clean_size"

        /**
         * Stores cleanSize in the arguments Bundle so initCleaningView can read it back; missing
         * arguments leave it at 0.
         */
        fun newInstance(cleanSize: Long): PhoneCleaningFragment {
            val fragment = PhoneCleaningFragment()
            val args = Bundle()
            args.putLong(ARG_CLEAN_SIZE, cleanSize)
            fragment.arguments = args
            return fragment
        }
    }
    private var percentAnimator: ValueAnimator? = null
    private var translateAnimator: ObjectAnimator? = null
    /**
     * Set once the counter has run to its end; together with adLoaded it decides when the reveal
     * starts.
     */
    private var animationFinished = false
    /**
     * Null until onAdEvent reports an outcome for fv301: true when the ad loaded, false on a load
     * error. The reveal waits for it to be non-null.
     */
    private var adLoaded: Boolean? = null

    override fun getLayoutResId(): Int{
        return R.layout.fragment_phone_cleaning
    }

    override fun onViewReady(view: View?) {
        initCleaningView()
    }


    override fun onDestroyView() {
        // Stops the counter, the looping Lottie clip and the slide-up animator, so their listeners
        // stop driving views of a destroyed fragment.
        percentAnimator?.cancel()

        view?.findViewById<LottieAnimationView>(R.id.lottieLayerName)?.cancelAnimation()
        translateAnimator?.cancel()
        super.onDestroyView()
    }
    /**
     * Upper bound of the cleaning progress animation
     */
    private var maxPercent: Float = 100f

    private fun initCleaningView() {
        arguments?.let {
            cleanSize = it.getLong(ARG_CLEAN_SIZE, 0L)
        }
        // Tints the status bar the same colour as the root background set below, with dark status
        // icons.
        ImmersionBar.with(hostActivity!!).statusBarColorInt(ContextCompat.getColor(hostActivity!!, R.color.color_fa574f)).statusBarDarkFont(true).init()
        // The outcome of this request is awaited as a TaskName event; the native ad is only
        // preloaded and is never shown by this class.
        AdCacheManager.loadFullVideo(hostActivity, "fv301")
        AdCacheManager.preloadNativeExpress(hostActivity, "l301")




        requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(ContextCompat.getColor(hostActivity!!, R.color.color_fa574f))
        requireView().findViewById<TextView>(R.id.tvPercentDesc).text = ResourceHelper.resolve(R.string.phone_clean_rubbish_cleaning_hint_text)
        requireView().findViewById<LottieAnimationView>(R.id.lottieLayerName).apply {
            imageAssetsFolder = "images"
            setAnimation("clean.json")
            // Keeps looping until onDestroyView cancels it; animateResultReveal only hides the
            // view.
            repeatCount = ValueAnimator.INFINITE
            playAnimation()
        }
        if (ActivityHelper.isAlive(this)) {
            // Counts from 0 to maxPercent linearly over 3000 ms, and each frame updates the size
            // text and the background colour.
            percentAnimator = ValueAnimator.ofFloat(0f, maxPercent).apply {
                duration = 3000L
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        if (ActivityHelper.isAlive(this@PhoneCleaningFragment)) {
                            animationFinished = true
                            // If the ad outcome is still unknown, onAdEvent starts the reveal
                            // instead once the outcome arrives.
                            if (adLoaded != null) {
                                animateResultReveal()
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                interpolator = LinearInterpolator()
                addUpdateListener { animation: ValueAnimator ->
                    try {
                        // Example: cleanSize 200000000 at percent 25 passes 50000000 to
                        // formatFileSize, and any spaces in the result are removed.
                        val percent = animation.animatedValue as Float
                        view?.findViewById<TextView>(R.id.tvPercent)?.apply {
                            text = AppInfoHelper.formatFileSize((cleanSize * percent / 100f).toLong()).replace(" ", "")
                        }
                        // Progress falls from 1 at the start to 0 at the end, so updateBackground
                        // crosses its colour bands from last to first.
                        updateBackground(1 - percent / maxPercent)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            percentAnimator?.start()
        }
    }

    private fun showAdThenNavigate() {
        // Navigation happens on dismissal whether or not isFullVideo is true.
        AdCacheManager.showFullVideo(hostActivity,
            "fv301", object : AdCacheManager.DismissListener {
            override fun onDismiss(isFullVideo: Boolean) {
                startResultActivity()
            }
        })
    }
    /**
     * Maps progress in 0..1 onto three colour bands. The position within the band is normalised to
     * 0..1 for blendColor, and the result is applied to both the root and the status bar. Example:
     * progress 0.5 falls in the middle band with ratio (0.5-0.3)/0.3 ≈ 0.67.
     */
    private fun updateBackground(progress: Float) {
        when {
            progress < 0.3f -> {
                val color = AppInfoHelper.blendColor(
                    progress / 0.3f,
                    ContextCompat.getColor(hostActivity!!, R.color.color_00c459),
                    ContextCompat.getColor(hostActivity!!, R.color.color_fe973a)
                )
                requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(color)
                ImmersionBar.with(hostActivity!!).statusBarColorInt(color).statusBarDarkFont(true).init()
            }
            progress >= 0.3f && progress < 0.6f -> {
                val color = AppInfoHelper.blendColor(
                    (progress - 0.3f) / 0.3f,
                    ContextCompat.getColor(hostActivity!!, R.color.color_fe973a),
                    ContextCompat.getColor(hostActivity!!, R.color.color_a7be32)
                )
                requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(color)
                ImmersionBar.with(hostActivity!!).statusBarColorInt(color).statusBarDarkFont(true).init()
            }
            else -> {
                val color = AppInfoHelper.blendColor(
                    (progress - 0.6f) / 0.4f,
                    ContextCompat.getColor(hostActivity!!, R.color.color_a7be32),
                    ContextCompat.getColor(hostActivity!!, R.color.color_fd6f5c)
                )
                requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(color)
                ImmersionBar.with(hostActivity!!).statusBarColorInt(color).statusBarDarkFont(true).init()
            }
        }
    }
    private fun reportAndNavigate() {
        // With any other host activity nothing is saved and no navigation happens.
        if (activity != null && activity is PhoneCleanActivity) {
            BatteryPreferences.apply {
                //当天已经清理
                phoneCleanTime = System.currentTimeMillis()
                currentPhoneCleanSize = cleanSize
                //记录已经清理的垃圾量
                totalCleanRubbish += cleanSize
                //刷新手机清理进度
                totalCleanRubbishPercent += 0.1f
            }
            //刷新数据
            CleanManager.refreshCleanData()
            //手机可清理垃圾
            BatteryPreferences.waitPhoneCleanSize =
                CleanManager.totalSize
            EventBus.getDefault().post(TaskIdHolder(45660001))
            EventBus.getDefault().post(TaskIdRecord(604))
            if (BatteryPreferences.phoneBoostIsClean) {
                EventBus.getDefault().post(TaskIdRecord(602))
            }
            // Non-null here, because the reveal that leads to this call only starts after adLoaded
            // has been set.
            if (adLoaded!!) {
                showAdThenNavigate()
            } else {
                startResultActivity()
            }
        }
    }

    private fun startResultActivity() {
        val intent = Intent(context, ResultActivity::class.java)
        intent.putExtra("result_act", 122)
        intent.putExtra("result_fg_need_interest", true)
        intent.putExtra("result_fg_need_pre_load_ad", true)
        intent.putExtra("result_fg_need_show_value", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // The host is finished right after launching, so leaving the result screen does not return
        // to this cleaning screen.
        hostActivity!!.finish()
    }

    private fun animateResultReveal() {
        requireView().findViewById<TextView>(R.id.tvPercentDesc).text = ResourceHelper.resolve(R.string.phone_cleaning_rubbish_cleaned_hint_text)
        requireView().findViewById<LottieAnimationView>(R.id.lottieLayerName).visibility = View.INVISIBLE
        // Uses a third of the screen height, made negative to move upward. On a 1920-pixel screen
        // the bar rises 640 pixels over 1200 ms, speeding up.
        val screenHeight = getScreenHeight()
        val height = -(screenHeight / 3)
        translateAnimator = ObjectAnimator.ofFloat(requireView().findViewById<LinearLayout>(R.id.llBottomProgress), "translationY", 0f, height.toFloat())
        translateAnimator?.duration = 1200
        translateAnimator?.interpolator = AccelerateInterpolator()
        translateAnimator?.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            // Alpha follows the distance moved: 0.5 after 175 pixels and 1 after 350.
            view?.findViewById<ImageView>(R.id.ivComplete)?.alpha = abs(value / 350)
        }
        translateAnimator?.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    view?.findViewById<ImageView>(R.id.ivComplete)?.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Cancelling in onDestroyView also ends the animator; a torn-down fragment
                    // records and opens nothing.
                    if (ActivityHelper.isAlive(this@PhoneCleaningFragment)) {
                        reportAndNavigate()
                    }
                }

                override fun onAnimationCancel(animation: Animator){}
                override fun onAnimationRepeat(animation: Animator){}
            }
        )
        translateAnimator?.start()
    }

    /**
     * With sticky delivery, an outcome posted before registration still reaches this fragment.
     * Either outcome starts the reveal if the counter has already ended; otherwise the counter's
     * end listener starts it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAdEvent(event: TaskName) {
        if (event.name == "fv301") {
            adLoaded = true
            if (animationFinished) {
                animateResultReveal()
            }
        }else if (event.name == "fv301AD_LOAD_ERROR") {
            adLoaded = false
            if (animationFinished) {
                animateResultReveal()
            }
        }
    }
}
