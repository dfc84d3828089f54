/*
 * Builds a static battery report screen from readings taken once, when the view is created.
 * initView runs independent setup steps, each finding its own views by id: they fill the health
 * text, a four-row info list and an ad slot, link to the prolong-life screen, and attach a result
 * fragment underneath. Nothing on the screen refreshes while it stays open.
 */
package com.qb.battery.module.battery

import android.content.Intent
import android.os.BatteryManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.battery.core.data.battery.model.BatteryInfoItem
import app.battery.util.AdSdkHelper
import app.battery.util.Analytics
import app.battery.util.BatteryInfo
import app.battery.util.DecimalRounder
import app.battery.util.ResourceHelper
import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import com.qb.battery.module.battery.adapter.BatteryExaminationAdapter
import com.qb.battery.module.result.ResultFragment

class BatteryExaminationActivity : BasicActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_battery_examination

    override fun initView() {
        setupToolbar()
        setupAd()
        reportBatteryCheckEvent()
        setupHealth()
        setupProLongLifeButton()
        setupBatteryInfo()
        showResultFragment()
    }

    private fun setupToolbar() {
        initToolbar(
            ResourceHelper.get(R.string.battery_examination_title_text)
        )
    }

    private fun setupAd() {
        // Fills the RelativeLayout with a native banner for placement l301, the placement
        // BatteryScanActivity preloads before it navigates here with flag 3.
        AdSdkHelper.showNativeBanner(
            this,
            findViewById<RelativeLayout>(R.id.rlBatteryExaminationAd),
            "l301"
        )
    }

    private fun reportBatteryCheckEvent() {
        Analytics.onEvent("battery_check_page")
    }

    private fun setupHealth() {
        val tvHealth = findViewById<TextView>(R.id.tvHealthStatus)

        // Maps the platform BatteryManager health code to a label. Codes without a case here, such
        // as BATTERY_HEALTH_UNKNOWN or BATTERY_HEALTH_UNSPECIFIED_FAILURE, fall through to the
        // unknown text.
        val healthStatus = when (BatteryInfo.getHealth(this)) {
            BatteryManager.BATTERY_HEALTH_GOOD ->
                ResourceHelper.get(R.string.battery_examination_good_status_text)
            BatteryManager.BATTERY_HEALTH_OVERHEAT ->
                ResourceHelper.get(R.string.battery_examination_overheat_status_text)
            BatteryManager.BATTERY_HEALTH_DEAD ->
                ResourceHelper.get(R.string.battery_examination_dead_status_text)
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE ->
                ResourceHelper.get(R.string.battery_examination_over_voltage_status_text)
            BatteryManager.BATTERY_HEALTH_COLD ->
                ResourceHelper.get(R.string.battery_examination_cold_status_text)
            else ->
                ResourceHelper.get(R.string.battery_examination_unknown_status_text)
        }
        tvHealth.text = healthStatus
    }

    private fun setupProLongLifeButton() {
        findViewById<TextView>(R.id.tvProlongLife).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    BatteryProLongLifeActivity::class.java
                )
            )
        }
    }

    private fun setupBatteryInfo() {
        // Rows appear in insertion order: capacity, voltage, charging status, temperature. Each
        // row pairs a label with a value formatted by a string resource, and that resource's
        // placeholder must fit the argument type, or String.format throws.
        val batteryMessages = mutableListOf<BatteryInfoItem>()

        // Capacity
        val capacity = ResourceHelper.get(R.string.battery_examination_battery_capacity_text)
        val capacityValue = String.format(
            ResourceHelper.get(R.string.main_battery_electric_quantity_unit_text),
            BatteryInfo.getBatteryCapacity(this)
        )
        batteryMessages.add(BatteryInfoItem(capacity, capacityValue))

        // Voltage
        val voltage = ResourceHelper.get(R.string.battery_examination_battery_voltage_text)
        // Dividing by 1000.0 rather than 1000 keeps the fraction. A reading of 4215 becomes 4.215
        // before DecimalRounder gets it, whereas integer division would give 4.
        val voltageValue = String.format(
            ResourceHelper.get(R.string.main_battery_voltage_unit_text),
            DecimalRounder.roundToOneDecimal(BatteryInfo.getVoltage(this) / 1000.0)
        )
        batteryMessages.add(BatteryInfoItem(voltage, voltageValue))

        // Charging status
        val chargeStatusValue = if (BatteryInfo.isCharging(this)) {
            ResourceHelper.get(R.string.battery_examination_charging_text)
        } else {
            ResourceHelper.get(R.string.battery_examination_no_charging_text)
        }
        val chargeStatus = ResourceHelper.get(R.string.battery_examination_charge_status_text)
        batteryMessages.add(BatteryInfoItem(chargeStatus, chargeStatusValue))

        // Temperature
        val temp = ResourceHelper.get(R.string.battery_examination_battery_temperature_text)
        val tempValue = String.format(
            ResourceHelper.get(R.string.main_battery_temperature_unit_text),
            BatteryInfo.getBatteryTemperature()
        )
        batteryMessages.add(BatteryInfoItem(temp, tempValue))

        findViewById<RecyclerView>(R.id.rvBatteryMsg).apply {
            layoutManager = LinearLayoutManager(this@BatteryExaminationActivity)
            adapter = BatteryExaminationAdapter(batteryMessages)
            // With nested scrolling off, the list does not scroll on its own inside a scrolling
            // parent; the parent moves it with the rest of the page.
            isNestedScrollingEnabled = false
        }
    }

    private fun showResultFragment() {
        // The empty title and result code 116 are passed as given. ResultFragment decides what
        // they mean.
        val fragment = ResultFragment.create(
            title = "",
            resultAct = 116,
            isNeedInterest = false,
            isNeedPreLoadAd = false,
            isFinish = true
        )

        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state. If that happens, the fragment is not part of the saved state and is not restored.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.flBatteryExaminationContainer, fragment)
            .commitAllowingStateLoss()
    }
}
