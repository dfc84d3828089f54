/*
 * Binds ResultItemEntity cards into a RecyclerView. getItemViewType passes each item's viewType
 * through, onCreateViewHolder picks one of two layouts from it, and onBindViewHolder fills the
 * shared views and routes taps to open. open turns routerType into an Intent, starts it from the
 * host activity and may then finish that activity. The list is held by reference, so changes to it
 * appear only once the caller notifies the adapter.
 */
package com.qb.battery.module.result.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.battery.util.StaleChecker
import app.item.ResultItemEntity
import com.qb.battery.R
import com.qb.battery.module.battery.BatteryCoolingAnimActivity
import com.qb.battery.module.battery.BatteryCoolingScanActivity
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.clean.PhoneCleanActivity

/**
 * The suggestion cards below a result (viewType 1 is the hidden-camera card). A tap opens the
 * card's feature by routerType, then closes the host when isFinish is set.
 */
class ResultAdapter(
    private val activity: Activity,
    private val items: MutableList<ResultItemEntity>,
    private val isFinish: Boolean
) : RecyclerView.Adapter<ResultAdapter.ViewHolder>() {

    /**
     * The holder keeps no view fields, so every bind looks its views up by id again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every viewType other than 1 gets the plain card, so both layouts must contain ivIcon,
        // tvTitle, tvDesc and tvRouter, which onBindViewHolder looks up unconditionally.
        val layout = if (viewType == 1) R.layout.adapter_result_camera else R.layout.adapter_result
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.apply {
            findViewById<ImageView>(R.id.ivIcon).setImageResource(item.imgId)
            findViewById<TextView>(R.id.tvTitle).text = item.title
            findViewById<TextView>(R.id.tvDesc).text = item.desc
            findViewById<TextView>(R.id.tvRouter).text = item.routerDesc
            // Each bind replaces the listener with one that captures this item's routerType, so a
            // recycled view never opens the previous item's feature.
            setOnClickListener { open(item.routerType) }
        }
    }

    private fun open(routerType: Int) {
        val intent = when (routerType) {
            122 -> Intent(activity, PhoneCleanActivity::class.java)
            121 -> Intent(activity, PhoneBoostActivity::class.java)
            // The saving scan is started here with mode 2, while the notification shortcut in
            // CleanService passes 1.
            112 -> BatteryScanActivity.createIntent(activity, 2)
            // Same rule as the home tab: within two minutes of a cooling only the animation shows.
            113 -> if (StaleChecker.isBatteryCoolingExpired()) {
                Intent(activity, BatteryCoolingScanActivity::class.java)
            } else {
                Intent(activity, BatteryCoolingAnimActivity::class.java).putExtra("result_fg_need_show_value", false)
            }
            // 115 (偷拍摄像头检测) has no screen in the app.
            else -> return
        }
        // An unmatched routerType has already returned, so it neither starts anything nor finishes
        // the host.
        activity.startActivity(intent)
        // The host finishes only after the new screen has been started, so the user lands on that
        // screen rather than on the one behind the host.
        if (isFinish) activity.finish()
    }
}
