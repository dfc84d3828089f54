/*
 * Displays a list of AppInfo entries as a row of icons only, one item layout per entry. Callers
 * can grow the list while it is on screen through addAppInfo, which appends and animates just the
 * new slot.
 */
package com.qb.battery.module.battery.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.remote.model.AppInfo
import com.qb.battery.R

class BatteryCoolingAdapter(private var appList: MutableList<AppInfo>) :
    RecyclerView.Adapter<BatteryCoolingAdapter.ViewHolder>() {

    /**
     * Appends to the end and notifies only that one slot, so existing rows are not rebound. With
     * three items, the new entry lands at index 3 and both calls target index 3. The list is held
     * by reference, not copied, so the caller's list gains the entry too.
     */
    fun addAppInfo(appInfoEntity: AppInfo) {
        appList.add(appInfoEntity)
        notifyItemInserted(appList.size - 1)
        notifyItemRangeChanged(appList.size - 1, 1)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAppInfo(appList[position])
    }

    override fun getItemCount(): Int {
        return appList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_battery_cooling_app, parent, false)
        )
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindAppInfo(appInfo: AppInfo) {
            itemView.findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(appInfo.icon)
        }
    }
}
