/*
 * Runs a staged check animation by adding one CheckPowerConsumptionView per entry of a string
 * array to a container. Each view's finish callback starts the next, so the views play one after
 * another. Spacers go between the views, and the third finish also halves the screen brightness.
 * The last finish reaches the listener given by initView, which opens the result screen and closes
 * this one.
 */
package com.qb.battery.module.battery

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.dpToPx
import app.battery.util.Analytics
import app.battery.util.BatteryInfo
import app.battery.util.DeviceUtils
import app.battery.util.RotationAnimHelper
import app.battery.util.TimeFormatter
import com.qb.battery.App
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.result.ResultActivity
import com.qb.battery.widget.CheckPowerConsumptionView

class CheckPowerConsumptionActivity : BasicActivity() {

    override fun getLayoutResId() = R.layout.activity_check_power_consumption

    override fun initView() {
        Analytics.onEvent("home_power_testing_click")
        RotationAnimHelper.startRotation(findViewById<ImageView>(R.id.ivProgressBg))
        findViewById<TextView>(R.id.tvResiduePowerUseTime).text =
            TimeFormatter.format(
                BatteryInfo.getHoursLeft().toString(),
                BatteryInfo.getMinutesLeft().toString()
            )
        // The array order is the playback order.
        val powerConsumptionArray = resources.getStringArray(R.array.check_power_consumption_content)
        addPowerItems(powerConsumptionArray, object : CheckPowerConsumptionView.Listener {
            override fun onFinished() {
                onListenerFinished()
            }
        })
    }

    private fun onListenerFinished() {
        openResultPage()
    }

    private fun openResultPage() {
        val intent = Intent(this, ResultActivity::class.java).apply {
            // Result code 114 is passed as given. finish removes this activity, so back from the
            // result does not replay the check.
            putExtra("result_act", 114)
            putExtra("result_fg_need_interest", true)
            putExtra("result_fg_need_pre_load_ad", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }

    private fun addPowerItems(
        powerConsumptionArray: Array<String>,
        listener: CheckPowerConsumptionView.Listener
    ) {
        val listCheckPowerConsumptionViews = mutableListOf<CheckPowerConsumptionView>()
        powerConsumptionArray.forEachIndexed { index, powerItem ->
            val powerConsumptionView = CheckPowerConsumptionView(App.appContext).apply {
                setTitle(powerItem)
            }
            findViewById<LinearLayout>(R.id.llContent).addView(powerConsumptionView)
            listCheckPowerConsumptionViews.add(powerConsumptionView)
            // Every view but the last gets a square spacer after it and a listener that starts the
            // next view; the last view only gets the outer listener.
            if (index != powerConsumptionArray.size - 1) {
                val view = View(applicationContext)
                val margin = DeviceUtils.getDimenOffset(R.dimen.dp_10).dpToPx()
                view.layoutParams = LinearLayout.LayoutParams(margin, margin)
                findViewById<LinearLayout>(R.id.llContent).addView(view)
                powerConsumptionView.setListener(object : CheckPowerConsumptionView.Listener {
                    override fun onFinished() {
                        listCheckPowerConsumptionViews[index + 1].start()
                        if (index == 2) {
                            DeviceUtils.setAutoBrightnessOff(this@CheckPowerConsumptionActivity)
                            // Turns off automatic brightness, then sets half the current value,
                            // truncated: 201 becomes 100.5 and then 100. This runs when the third
                            // view finishes, so only with at least four entries.
                            DeviceUtils.setScreenBrightness(this@CheckPowerConsumptionActivity, (DeviceUtils.getScreenBrightness(this@CheckPowerConsumptionActivity) * 0.5f).toInt())
                        }
                    }
                })
                if (index == 0) {
                    // Only the first view is started here; the chain starts the rest. With four
                    // entries, 0 runs, its finish starts 1, then 2, then 3, and the finish of 3
                    // opens the result page.
                    powerConsumptionView.start()
                }
            } else if (index == powerConsumptionArray.size - 1) {
                powerConsumptionView.setListener(ListenerWrapper(listener))
            }
        }
    }

    /**
     * Forwards onFinished unchanged, so the last view's finish ends in onListenerFinished.
     */
    private class ListenerWrapper(private val listener: CheckPowerConsumptionView.Listener) :
        CheckPowerConsumptionView.Listener {
        override fun onFinished() {
            listener.onFinished()
        }
    }
}
