/*
 * Static screen that only sets its toolbar title from a string resource; the prolong-life button
 * of BatteryExaminationActivity opens it.
 */
package com.qb.battery.module.battery

import com.qb.battery.R
import com.qb.battery.module.base.BasicActivity
import app.battery.util.ResourceHelper

class BatteryProLongLifeActivity : BasicActivity() {

    override fun initView() {
        setupToolbar()
    }

    override fun getLayoutResId(): Int = R.layout.activity_battery_prolong_life

    private fun setupToolbar() {
        initToolbar(
            ResourceHelper.get(R.string.battery_examination_prolong_life_text)
        )
    }
}
