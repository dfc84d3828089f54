/*
 * Renders battery readings as rows of a name and a value, with a divider under every row except
 * the last. The adapter passes each holder its position and the list size, so the holder decides
 * whether to show the divider without knowing about the list itself.
 */
package com.qb.battery.module.battery.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.battery.core.data.battery.model.BatteryInfoItem
import com.qb.battery.R

class BatteryExaminationAdapter(private val batteryMsgList: MutableList<BatteryInfoItem>) :
    RecyclerView.Adapter<BatteryExaminationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_battery_examination_msg, parent, false))
    }

    override fun getItemCount(): Int {
        return batteryMsgList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindBatteryMsg(batteryMsgList[position], position, batteryMsgList.size)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindBatteryMsg(batteryMsg: BatteryInfoItem, position: Int, size: Int) {
            itemView.findViewById<TextView>(R.id.tvBatteryExaminationName).text = batteryMsg.name
            itemView.findViewById<TextView>(R.id.tvBatteryExaminationValue).text = batteryMsg.value

            // Rows are recycled, so both branches must set visibility, or a holder that last
            // showed the final row would keep its divider hidden elsewhere. With 5 items only
            // position 4 hides the line. INVISIBLE keeps the line's space, so every row stays the
            // same height.
            if (position == size - 1) {
                itemView.findViewById<View>(R.id.lineBatteryExamination).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<View>(R.id.lineBatteryExamination).visibility = View.VISIBLE
            }


        }
    }


}
