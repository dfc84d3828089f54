/*
 * Fills the lower part of the result screen with an optional native banner, a button that opens
 * the battery scan, and a list of suggestions for other features. newInstance stores the router
 * and the flags in the arguments. onViewReady reads the router, decides whether to show the banner
 * and the scan button, and builds ResultItemEntity rows, each with a highlighted span of its text,
 * before handing them to ResultAdapter. Each of the four rows with a router check is skipped when
 * the router equals its code or when StaleChecker does not report it as expired.
 */
package com.qb.battery.module.result

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.item.ResultItemEntity
import app.battery.util.AdSdkHelper
import app.battery.util.Analytics
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryInfo
import app.battery.util.BatteryPreferences
import app.battery.util.StaleChecker
import app.battery.util.ResourceHelper
import app.battery.util.TimeFormatter
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.result.adapter.ResultAdapter

class ResultFragment : BasicFragment() {

    /**
     * Uses hostActivity!!, so it throws if called while detached. Code l301 matches the ad that
     * the activity caches on exit.
     */
    private fun showAd() {
        AdSdkHelper.showNativeBanner(hostActivity!!, requireView().findViewById<RelativeLayout>(R.id.rlAd), "l301")
    }

    override fun onViewReady(rootView: View?) {
        val resultList: MutableList<ResultItemEntity> = ArrayList()
        // Falls back to an empty string when no arguments were passed
        val router: Any = if (arguments != null) arguments!!.getInt(
            TYPE_ARG
        ) else ""
        val isFinish = if (arguments != null) arguments!!.getBoolean("result_fg_need_finish", false) else false

        // With no arguments, router is a string, so this comparison and every later one with an
        // Int come out unequal. The banner and the button then show, and no row is skipped by
        // router.
        if (router != 116) {
            showAd()
            requireView().findViewById<View>(R.id.tvExamination).setOnClickListener {
                Analytics.onEvent("detail_power_testing_click")
                hostActivity!!.startActivity(BatteryScanActivity.createIntent(hostActivity, 3))
                // For router 117 the host stays open under the scan screen; for every other router
                // it finishes after starting the scan.
                if (router == 117) {
                    return@setOnClickListener
                }
                hostActivity!!.finish()
            }
        } else {
            // Router 116 hides both sections and never calls showAd, so no click listener is set
            // either.
            requireView().findViewById<View>(R.id.slResultBatteryExamination).visibility = View.GONE
            requireView().findViewById<View>(R.id.slResultAd).visibility = View.GONE
        }
        // Suggest the other features, skipping the one whose result is shown
        val willExamineCameraContent = "一键找出偷拍摄像头"
        // Only the exact value 1 adds the camera row; a null config becomes empty and adds
        // nothing. That row has no router or expiry check, and its highlight covers characters 4
        // and 5 of the fixed text.
        val config = AppInfoHelper.getConfigValue("moduleSwitch", "sxttpjc") ?: ""
        if (!TextUtils.isEmpty(config) && "1" == config) {
            resultList.add(
                ResultItemEntity(R.drawable.ic_result_camera_detection, TimeFormatter.highlight(willExamineCameraContent, 4, 6, ContextCompat.getColor(hostActivity!!, R.color.color_ff2929)), "让针孔摄像头无处遁形", "立即检测", 115, 1)
            )
        }
        if (router != 122 && StaleChecker.isPhoneCleanExpired()) {
            val mWillCleanSize = BatteryPreferences.waitPhoneCleanSize
            // The highlight starts after the three-character prefix and stops before the
            // two-character suffix, so only the formatted size is colored.
            val willPhoneCleanContent = "已发现" + AppInfoHelper.formatFileSize(mWillCleanSize) + "垃圾"
            resultList.add(
                ResultItemEntity(
                    R.drawable.ic_result_phone_clean, TimeFormatter.highlight(willPhoneCleanContent, 3, willPhoneCleanContent.length - 2, ContextCompat.getColor(
                            hostActivity!!, R.color.color_ff2929
                        )
                    ), "有效节省存储空间", "立即清理", 122, 0
                )
            )
        }
        if (router != 121 && StaleChecker.isPhoneBoostExpired()) {
            var mWillMemoryPercent = BatteryPreferences.savePhoneBoostPercent
            // A stored 0 is treated as unset and shown as 70.
            if (mWillMemoryPercent == 0) {
                mWillMemoryPercent = 70
            }
            val percentDesc = String.format(ResourceHelper.resolve(R.string.percent_unit_text), mWillMemoryPercent)
            // The highlight starts after the four-character prefix and runs to the end, covering
            // the formatted percent.
            val willPhoneBoostContent = "内存占用$percentDesc"
            resultList.add(
                ResultItemEntity(
                    R.drawable.ic_result_phone_boost, TimeFormatter.highlight(willPhoneBoostContent, 4, willPhoneBoostContent.length, ContextCompat.getColor(
                            hostActivity!!, R.color.color_ff2929
                        )
                    ), "不清理将导致手机运行卡顿", "立即加速", 121, 0
                )
            )
        }
        if (router != 112 && StaleChecker.isPowerSavingExpired()) {
            var mWillPowerNum = BatteryPreferences.savePowerAppNum
            // A stored 0 falls back to 3. With 3 the text is nine characters long, and the
            // highlight from 3 to the length minus 4 colors the number and the unit character
            // after it.
            if (mWillPowerNum == 0) {
                mWillPowerNum = 3
            }
            val powerNumDesc = "" + mWillPowerNum + "个"
            val willPowerSavingContent = "已发现" + powerNumDesc + "耗电软件"
            resultList.add(
                ResultItemEntity(
                    R.drawable.ic_result_power_saving, TimeFormatter.highlight(willPowerSavingContent, 3, willPowerSavingContent.length - 4, ContextCompat.getColor(
                            hostActivity!!, R.color.color_ff2929
                        )
                    ), "手机电量消耗较快", "立即省电", 112, 0
                )
            )
        }
        if (router != 113 && StaleChecker.isBatteryCoolingExpired()) {
            var mWillBatteryTem = BatteryInfo.getBatteryTemperature()
            // An exact 0.0 reading falls back to 30.2. The text after the four-character prefix,
            // number and degree sign, is highlighted to the end.
            if (mWillBatteryTem == 0.0) {
                mWillBatteryTem = 30.2
            }
            val temDesc = "$mWillBatteryTem℃"
            val willBatteryCoolingContent = "电池温度$temDesc"
            resultList.add(
                ResultItemEntity(
                    R.drawable.ic_result_battery_cooling, TimeFormatter.highlight(willBatteryCoolingContent, 4, willBatteryCoolingContent.length, ContextCompat.getColor(
                            hostActivity!!, R.color.color_ff2929
                        )
                    ), "温度过高影响手机性能", "立即降温", 113, 0
                )
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rvResult).layoutManager = LinearLayoutManager(hostActivity)
        // isFinish travels from the arguments to the adapter, and ResultActivity always passes
        // true.
        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = ResultAdapter(hostActivity!!, resultList, isFinish)
        requireView().findViewById<RecyclerView>(R.id.rvResult).isNestedScrollingEnabled = false
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Forwards its arguments unchanged to newInstance.
         */
        fun create(title: String?, resultAct: Int, isNeedInterest: Boolean, isNeedPreLoadAd: Boolean, isFinish: Boolean) =
            newInstance(title, resultAct, isNeedInterest, isNeedPreLoadAd, isFinish)

        const val EVENT_SOURCE_TITLE_ARG = "ARG_EVENT_SOURCE_TITLE"
        const val TYPE_ARG = "ARG_TYPE"

        /**
         * TYPE_ARG holds the router that onViewReady compares, and result_fg_need_finish is the
         * flag it passes to the adapter. The event title and the interest and pre-load flags are
         * stored alongside them.
         */
        fun newInstance(eventSourceTitle: String?, type: Int, needInterest: Boolean, needPreLoadAd: Boolean, isFinish: Boolean): ResultFragment {
            val fragment = ResultFragment()
            val args = Bundle()
            args.putString(EVENT_SOURCE_TITLE_ARG, eventSourceTitle)
            args.putBoolean("result_fg_need_interest", needInterest)
            args.putBoolean("result_fg_need_pre_load_ad", needPreLoadAd)
            args.putBoolean("result_fg_need_finish", isFinish)
            args.putInt(TYPE_ARG, type)
            fragment.arguments = args
            return fragment
        }
    }
}
