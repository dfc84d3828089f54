package com.qb.battery.module.boost.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.CleanManager
import app.battery.util.ResourceHelper
import app.lifecycle.SharedCache
import app.remote.model.AppInfo
import app.ui.showToast
import com.gyf.immersionbar.ImmersionBar
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.module.boost.adapter.RunningAppAdapter

/**
 * Second step of the boost: lists the running apps, all selected, and boosts the selection. The
 * selection reaches PhoneBoostingFragment through SharedCache under SELECTED_APPS_KEY.
 */
class RunningAppFragment : BasicFragment() {

    companion object {
        const val SELECTED_APPS_KEY = "boost_selected_apps"
    }

    private var selectedApps = ArrayList<AppInfo>()

    override fun getLayoutResId(): Int = R.layout.fragment_running_app

    override fun onViewReady(rootView: View?) {
        ImmersionBar.with(hostActivity!!).statusBarColor(R.color.color_ffd6f5c).statusBarDarkFont(true).init()
        val appList = CleanManager.getRunningAppData().mAppList
        // The adapter starts with every app selected, so the selection starts as the whole list.
        selectedApps = ArrayList(appList)
        val adapter = RunningAppAdapter(appList, object : RunningAppAdapter.SelectionListener {
            override fun onSelectionChanged(selectedItems: ArrayList<AppInfo>) {
                selectedApps = selectedItems
            }
        })
        requireView().findViewById<TextView>(R.id.tvRunningCount).text =
            getString(R.string.phone_boost_running_app_text, appList.size)
        requireView().findViewById<RecyclerView>(R.id.rvRunningApp).apply {
            layoutManager = LinearLayoutManager(hostActivity)
            this.adapter = adapter
        }
        requireView().findViewById<View>(R.id.llBack).setOnClickListener { hostActivity?.onBackPressed() }
        requireView().findViewById<View>(R.id.tvBoost).setOnClickListener {
            if (adapter.isSelectionEmpty()) {
                showToast(ResourceHelper.getString(R.string.phone_boost_no_select_hint_text))
            } else {
                // A copy, since the adapter's own list is live.
                SharedCache.put(SELECTED_APPS_KEY, ArrayList(selectedApps))
                (activity as PhoneBoostActivity).showBoostingFragment()
            }
        }
    }
}
