/*
 * Shows running apps with name, icon and formatted memory size, each with a flag the user toggles,
 * and tracks which apps are selected. Every app starts selected because the constructor copies the
 * whole list into selectedItems. Each bind checks the app against that shared list, sets the
 * flag's activated state, and installs a click listener that toggles membership, reports the
 * selection and rebinds the row.
 */
package com.qb.battery.module.boost.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.battery.util.AppInfoHelper
import app.remote.model.AppInfo
import com.qb.battery.R

class RunningAppAdapter(
    private var appList: ArrayList<AppInfo>,
    var listener: SelectionListener?
) : RecyclerView.Adapter<RunningAppAdapter.ViewHolder>() {

    /**
     * One list shared by reference with every holder and click listener; contains and remove match
     * entries by AppInfo equality.
     */
    private val selectedItems = ArrayList<AppInfo>()
    /**
     * Copied from listener once at construction, and holders receive this copy, so assigning the
     * public listener later does not change who is notified.
     */
    private var boundListener: SelectionListener? = null

    init {
        this.boundListener = listener
        selectedItems.addAll(appList)
    }

    fun isSelectionEmpty(): Boolean {
        return selectedItems.isEmpty()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindAppInfo(
            appInfo: AppInfo,
            mSelectedItems: ArrayList<AppInfo>,
            listener: SelectionListener?,
            adapter: RunningAppAdapter
        ) {
            itemView.findViewById<TextView>(R.id.tvText).text = appInfo.appName
            itemView.findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(appInfo.icon)
            itemView.findViewById<TextView>(R.id.tvMemSize).text =
                AppInfoHelper.formatFileSize(appInfo.memorySize)



            // This value is captured at bind time. It stays accurate because each click ends with
            // notifyItemChanged, which rebinds the row with the new state.
            val isSelected = mSelectedItems.contains(appInfo)
            val ivFlag = itemView.findViewById<ImageView>(R.id.ivFlag)
            ivFlag.isActivated = isSelected
            ivFlag.setOnClickListener(
                ViewHolder.ItemSelectClickListener(
                    isSelected,
                    this,
                    appInfo,
                    mSelectedItems,
                    listener,
                    adapter
                )
            )
        }

        private class ItemSelectClickListener(
            private val isSelected: Boolean,
            private val holder: ViewHolder,
            private val appInfo: AppInfo,
            private val selectedItems: ArrayList<AppInfo>,
            private val listener: SelectionListener?,
            private val adapter: RunningAppAdapter
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                if (isSelected) {
                    selectedItems.remove(appInfo)
                } else {
                    selectedItems.add(appInfo)
                }
                // The listener receives the live list, not a snapshot, so later toggles change
                // what it holds.
                listener?.onSelectionChanged(selectedItems)
                adapter.notifyItemChanged(holder.position)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAppInfo(appList[position], selectedItems, boundListener, this)
    }

    override fun getItemCount(): Int {
        return appList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_running_app, parent, false)
        )
    }

    interface SelectionListener {
        fun onSelectionChanged(selectedItems: ArrayList<AppInfo>)
    }


}
