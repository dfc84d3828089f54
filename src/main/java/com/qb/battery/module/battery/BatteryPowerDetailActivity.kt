/*
 * Shows the estimated remaining use time and battery level. Below them is a single list that joins
 * two app lists, each led by a header entry, and a button that starts the battery scan with flag
 * 2.
 */
package com.qb.battery.module.battery

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.remote.model.AppInfo
import app.battery.util.Analytics
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryInfo
import app.battery.util.ResourceHelper
import app.battery.util.TimeFormatter
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.battery.adapter.BatteryPowerDetailRankingAdapter

class BatteryPowerDetailActivity : BasicActivity() {

    override fun getLayoutResId() = R.layout.activity_battery_power_detail

    override fun initView() {
        initToolbar(
            ResourceHelper.get(R.string.battery_power_detail_title_text)
        )

        Analytics.onEvent("home_power_details_click")

        // Hours and minutes are handed over as separate strings, and TimeFormatter decides how
        // they are joined.
        findViewById<TextView>(R.id.tvPowerDetailPredictUseTime).text =
            TimeFormatter.format(
                BatteryInfo.getHoursLeft().toString(),
                BatteryInfo.getMinutesLeft().toString()
            )

        // The level fills the resource's format placeholder, so the resource must have a slot that
        // fits the value BatteryInfo.getLevel returns.
        findViewById<TextView>(R.id.tvPowerDetailPredictPower).text =
            String.format(
                ResourceHelper.get(R.string.battery_power_detail_usable_time_text),
                BatteryInfo.getLevel(this)
            )

        // Each source list gets a bare AppInfo at index 0 with only appName set, marking the start
        // of its section. With 3 power items and 2 recent apps, the adapter sees 7 entries:
        // header, 3 items, header, 2 apps.
        val totalList = AppInfoHelper.getPowerDetailItems().apply {
            add(0, AppInfo().apply {
                appName = "\u53ef\u7528\u65f6\u957f"
            })
        }
        val sortList = AppInfoHelper.getRecentUsageApps().apply {
            add(0, AppInfo().apply {
                appName = "\u5f53\u5929\u8017\u7535\u6392\u884c"
            })
        }
        totalList.addAll(sortList)

        findViewById<RecyclerView>(R.id.rvPowerRankings).apply {
            layoutManager = LinearLayoutManager(this@BatteryPowerDetailActivity)
            adapter = BatteryPowerDetailRankingAdapter(totalList)
        }

        findViewById<TextView>(R.id.btnPowerSaving).setOnClickListener {
            Analytics.onEvent("power_detail_saving_click")
            // Flag 2 makes BatteryScanActivity show the scan hint and, after its animation, open
            // either the clean screen or the result screen.
            startActivity(BatteryScanActivity.LaunchIntentFactory.createIntent(
                this, 2
            ))
        }
    }
}
