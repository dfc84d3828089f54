/*
 * Runs a two-gate sequence. The 3-second percent animation sets animationFinished, and onAdEvent
 * sets adLoaded from the fv301 load result; whichever finishes second starts animateResultReveal.
 * The reveal slides the progress block up, and when it ends reportAndNavigate stores the boost
 * figures in RunningAppData and BatteryPreferences, clears the shared selection and posts two
 * events. It then opens ResultActivity directly, or after the full-video ad. onDestroyView cancels
 * the animators and the Lottie animation.
 */
package com.qb.battery.module.boost.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.activity.CleanManager
import app.battery.util.AdCacheManager
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.ResourceHelper
import app.lifecycle.SharedCache
import app.remote.model.AppInfo
import app.task.TaskIdHolder
import app.task.TaskIdRecord
import app.task.TaskName
import app.ui.getScreenHeight
import com.airbnb.lottie.LottieAnimationView
import com.gyf.immersionbar.ImmersionBar
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.module.result.ResultActivity
import lib.common.util.ActivityHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs

/**
 * The boosting step, built like PhoneCleaningFragment (and on its layout): the freed memory counts
 * up while the background turns from red to green, then the result is revealed, stored, and the
 * result page 121 opens, after the full-video ad when one loaded.
 */
class PhoneBoostingFragment : BasicFragment() {

    /**
     * The selected apps left in SharedCache; read once in initBoostingView and counted into
     * phoneBoostCleanAppSize.
     */
    private var boostApps = ArrayList<AppInfo>()
    /**
     * The sum of the selected apps' memorySize; the counter animates toward it, and it is stored
     * as mCleanMemorySize.
     */
    private var boostSize: Long = 0
    private var percentAnimator: ValueAnimator? = null
    private var translateAnimator: ObjectAnimator? = null
    /**
     * One half of the reveal gate, set when the percent animation ends.
     */
    private var animationFinished = false
    /**
     * The other half of the gate: null until the ad result arrives, then true when fv301 loaded
     * and false when it failed.
     */
    private var adLoaded: Boolean? = null
    /**
     * The top of the percent range; percent / maxPercent gives a value from 0 to 1.
     */
    private val maxPercent: Float = 100f

    override fun getLayoutResId(): Int = R.layout.fragment_phone_cleaning

    override fun onViewReady(rootView: View?) {
        initBoostingView()
    }

    override fun onDestroyView() {
        percentAnimator?.cancel()
        view?.findViewById<LottieAnimationView>(R.id.lottieLayerName)?.cancelAnimation()
        translateAnimator?.cancel()
        super.onDestroyView()
    }

    private fun initBoostingView() {
        // Left by RunningAppFragment
        boostApps = SharedCache[RunningAppFragment.SELECTED_APPS_KEY] ?: ArrayList()
        // For example, two apps of 150 MB and 50 MB give boostSize 200 MB. With no apps selected
        // it is 0, and the counter stays at zero.
        boostSize = boostApps.sumOf { it.memorySize }
        // The status bar starts in the same colour as the root background set below, so the first
        // frame matches.
        ImmersionBar.with(hostActivity!!).statusBarColorInt(ContextCompat.getColor(hostActivity!!, R.color.color_fd6f5c)).statusBarDarkFont(true).init()
        // The outcome of this load arrives later as a TaskName event, which onAdEvent handles.
        AdCacheManager.loadFullVideo(hostActivity, "fv301")
        // Preloads a native express ad under l301; nothing in this class waits for it.
        AdCacheManager.preloadNativeExpress(hostActivity, "l301")
        requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(ContextCompat.getColor(hostActivity!!, R.color.color_fd6f5c))
        requireView().findViewById<TextView>(R.id.tvPercentDesc).text = ResourceHelper.resolve(R.string.phone_boost_boosting_hint_text)
        requireView().findViewById<LottieAnimationView>(R.id.lottieLayerName).apply {
            // Lottie loads the images for speed.json from the images asset folder and loops until
            // cancelAnimation is called.
            imageAssetsFolder = "images"
            setAnimation("speed.json")
            repeatCount = ValueAnimator.INFINITE
            playAnimation()
        }
        // When the fragment is not alive, no animator is created, and the reveal gate never opens.
        if (ActivityHelper.isAlive(this)) {
            percentAnimator = ValueAnimator.ofFloat(0f, maxPercent).apply {
                duration = 3000L
                interpolator = LinearInterpolator()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        // The reveal waits for both this end and the ad result, whichever is last.
                        if (ActivityHelper.isAlive(this@PhoneBoostingFragment)) {
                            animationFinished = true
                            if (adLoaded != null) {
                                animateResultReveal()
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
                addUpdateListener { animation: ValueAnimator ->
                    try {
                        // For example, at percent 25 with boostSize 200 MB the label shows the
                        // formatted size of 50 MB with spaces removed, and the background moves to
                        // progress 0.75.
                        val percent = animation.animatedValue as Float
                        view?.findViewById<TextView>(R.id.tvPercent)?.text =
                            AppInfoHelper.formatFileSize((boostSize * percent / 100f).toLong()).replace(" ", "")
                        // Progress runs from 1 down to 0 as the percent climbs, so the colour
                        // bands are crossed from the last to the first.
                        updateBackground(1 - percent / maxPercent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            percentAnimator?.start()
        }
    }

    /**
     * Same bands as the cleaning step, [0, 0.3), [0.3, 0.6) and [0.6, 1], each remapped to a 0 to
     * 1 blend fraction: progress 1 is red, 0 is green.
     */
    private fun updateBackground(progress: Float) {
        // For example, progress 0.75 falls in the last band with fraction (0.75 - 0.6) / 0.4 =
        // 0.375, and progress 0.45 gives (0.45 - 0.3) / 0.3 = 0.5, between fe973a and a7be32.
        val (fraction, from, to) = when {
            progress < 0.3f -> Triple(progress / 0.3f, R.color.color_00c459, R.color.color_fe973a)
            progress < 0.6f -> Triple((progress - 0.3f) / 0.3f, R.color.color_fe973a, R.color.color_a7be32)
            else -> Triple((progress - 0.6f) / 0.4f, R.color.color_a7be32, R.color.color_fd6f5c)
        }
        val color = AppInfoHelper.blendColor(
            fraction,
            ContextCompat.getColor(hostActivity!!, from),
            ContextCompat.getColor(hostActivity!!, to)
        )
        requireView().findViewById<FrameLayout>(R.id.flRoot).setBackgroundColor(color)
        // The status bar gets the same blended colour on every frame.
        ImmersionBar.with(hostActivity!!).statusBarColorInt(color).statusBarDarkFont(true).init()
    }

    private fun animateResultReveal() {
        requireView().findViewById<TextView>(R.id.tvPercentDesc).text = ResourceHelper.resolve(R.string.phone_boosting_boosted_hint_text)
        requireView().findViewById<LottieAnimationView>(R.id.lottieLayerName).visibility = View.INVISIBLE
        // Uses integer division: a 2400 px screen gives -800, so the block moves up a third of the
        // screen.
        val height = -(getScreenHeight() / 3)
        translateAnimator = ObjectAnimator.ofFloat(requireView().findViewById<LinearLayout>(R.id.llBottomProgress), "translationY", 0f, height.toFloat()).apply {
            duration = 1200
            interpolator = AccelerateInterpolator()
            addUpdateListener { animation: ValueAnimator ->
                // Fully shown after 350 px of travel
                view?.findViewById<ImageView>(R.id.ivComplete)?.alpha = abs(animation.animatedValue as Float / 350)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // ivComplete becomes visible as the slide starts, and its alpha then follows
                    // the travel.
                    view?.findViewById<ImageView>(R.id.ivComplete)?.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Storing and navigation happen only after the slide has finished.
                    reportAndNavigate()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        translateAnimator?.start()
    }

    private fun reportAndNavigate() {
        // Runs only inside PhoneBoostActivity; elsewhere nothing is stored or opened.
        if (activity != null && activity is PhoneBoostActivity) {
            val runningAppData = CleanManager.getRunningAppData()
            // 提升比例：与清理页内存加速相同的算法
            val upPercent = (boostSize * runningAppData.mMemoryPercent * 100 / runningAppData.mMemorySize).toInt()
            // For example, boostSize 500, mMemoryPercent 0.4 and mMemorySize 1000 give 500 × 0.4 ×
            // 100 / 1000 = 20 in Float arithmetic, which toInt then truncates.
            runningAppData.mCleanMemorySize = boostSize
            runningAppData.mBoostPercent = upPercent
            BatteryPreferences.apply {
                //两分钟内已加速
                phoneBoostTime = System.currentTimeMillis()
                phoneBoostCleanAppSize = boostApps.size
                phoneBoostUpPercent = upPercent
                //加速前的内存占用（与首页相同的算法），首页显示它减去提升比例
                savePhoneBoostPercent = (AppInfoHelper.getMemoryInUse(hostActivity!!).toFloat() /
                        AppInfoHelper.getTotalMemory(hostActivity!!).toFloat() * 100).toInt()
                phoneBoostIsClean = true
            }
            // The selection is removed once used, so a later visit without a new selection reads
            // an empty list.
            SharedCache.remove<Any>(RunningAppFragment.SELECTED_APPS_KEY)
            // Posted after the figures are stored, so subscribers that react to these events find
            // the new values.
            EventBus.getDefault().post(TaskIdHolder(45660001))
            EventBus.getDefault().post(TaskIdRecord(602))
            // Non-null here, because the reveal starts only once the ad result arrived.
            if (adLoaded!!) {
                // ResultActivity opens only after the ad is dismissed, and the isFullVideo flag is
                // ignored.
                AdCacheManager.showFullVideo(hostActivity, "fv301", object : AdCacheManager.DismissListener {
                    override fun onDismiss(isFullVideo: Boolean) {
                        startResultActivity()
                    }
                })
            } else {
                startResultActivity()
            }
        }
    }

    private fun startResultActivity() {
        val intent = Intent(context, ResultActivity::class.java)
        intent.putExtra("result_act", 121)
        intent.putExtra("result_fg_need_interest", true)
        intent.putExtra("result_fg_need_pre_load_ad", true)
        intent.putExtra("result_fg_need_show_value", true)
        // CLEAR_TOP reuses an existing ResultActivity in the task by clearing the activities above
        // it, and finishing the host afterwards keeps the boosting screen out of the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        hostActivity!!.finish()
    }

    /**
     * Delivery on the main thread keeps adLoaded and animationFinished on the same thread as the
     * animator callbacks. sticky = true also passes on a result that was posted with postSticky
     * before this subscriber registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAdEvent(event: TaskName) {
        // The other half of the gate: reveal now if the percent animation has already ended.
        if (event.name == "fv301") {
            adLoaded = true
        } else if (event.name == "fv301AD_LOAD_ERROR") {
            adLoaded = false
        } else {
            return
        }
        if (animationFinished) {
            animateResultReveal()
        }
    }
}
