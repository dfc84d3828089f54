/*
 * Lists AppInfo items in two layouts chosen per item by its type code. Type 1 is a title row
 * showing only appName; type 2 is a ranking row with name, foreground-time text and icon.
 */
package com.qb.battery.module.battery.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import app.remote.model.AppInfo
import com.qb.battery.R

class BatteryPowerDetailRankingAdapter(appList: ArrayList<AppInfo>) :
    BaseMultiItemQuickAdapter<AppInfo, BaseViewHolder>(appList) {

    init {
        addItemType(1, R.layout.adapter_battery_power_detail_title)
        addItemType(2, R.layout.adapter_battery_power_detail_ranking)
    }

    override fun convert(holder: BaseViewHolder, item: AppInfo) {
        // The codes here must match those registered in init; any other view type is left unbound.
        when (holder.itemViewType) {
            1 -> {
                holder.setText(R.id.tvRankingTitle, item.appName)
            }

            2 -> {
                holder.setText(R.id.tvRankingAppName, item.appName)
                holder.setText(R.id.tvRankingTotalTime, item.totalTimeInForegroundStr)
                holder.setImageDrawable(R.id.ivRankingAppIcon, item.icon)
            }


        }
    }
}
