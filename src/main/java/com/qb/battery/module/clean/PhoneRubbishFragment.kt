/*
 * Shows a cleanup screen listing two expandable groups, app cache junk and running apps to free
 * memory, built from CleanManager's data with every item selected at first. onViewReady sets up
 * the list and then loads the data. Loading posts showCleanButton and refreshSelected events
 * through EventBus, which onCleanEvent handles on the main thread to total the selected and
 * overall sizes and fill in the labels. doClean uses the selected lists from the last refresh to
 * update CleanManager and preferences, then hands the selected size to PhoneCleanActivity.
 */
package com.qb.battery.module.clean

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import base.app.core.constant.CleanEventType
import app.task.TaskIdRecord
import app.ui.showToast
import app.activity.CleanManager
import app.remote.model.AppInfo
import base.app.core.module.rubbish.adapter.RubbishAdapter
import app.settings.AppSettings
import app.battery.util.AppInfoHelper
import app.battery.util.BatteryPreferences
import app.battery.util.ResourceHelper
import com.qb.battery.R
import com.qb.battery.module.base.BasicFragment
import com.qb.battery.widget.PinnedHeaderExpandableListView.OnHeaderUpdateListener
import app.task.TaskIdHolder
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.fragment_phone_rubbish.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhoneRubbishFragment : BasicFragment(), OnHeaderUpdateListener, ExpandableListView.OnGroupClickListener {

    private var headerView: View? = null
    var adapter: RubbishAdapter? = null

    // 选中的清理项总大小
    private var selectedSize: Long = 0
    /**
     * Both lists stay null until the first refreshSelected event. doClean dereferences them only
     * when selectedSize > 0, and only that same handler sets selectedSize, so the lists exist by
     * then.
     */
    private var selectedCacheList: ArrayList<AppInfo>? = null
    private var selectedMemoryList: ArrayList<AppInfo>? = null
    /**
     * groupList and childList are parallel: childList[i] holds the items of groupList[i]. The same
     * objects are given to the adapter, so later changes to them show up in the list.
     */
    private val groupList = ArrayList<AppSettings>()
    private val childList = ArrayList<ArrayList<AppInfo>>()

    // 内存加速的子项列表
    private var memoryItems = ArrayList<AppInfo>()

    // 缓存垃圾的子项列表
    private var cacheItems = ArrayList<AppInfo>()

    private fun initViews() {
        ImmersionBar.with(hostActivity!!).statusBarColor(R.color.color_ffd6f5c).statusBarDarkFont(true).init()
        lvRubbish.setGroupIndicator(null)
        headerView = LayoutInflater.from(hostActivity).inflate(
            R.layout.item_ad_inside_layout,
            null
        )
        // The header is added before setAdapter is called, so it sits above every group.
        lvRubbish.addHeaderView(headerView)
        adapter = RubbishAdapter(
            hostActivity!!,
            groupList,
            childList
        )
        lvRubbish.setAdapter(adapter)
        lvRubbish.setOnHeaderUpdateListener(this)
        lvRubbish.setOnGroupClickListener(this, true)
        // The clean button stays hidden until the showCleanButton event makes it visible.
        tvCleanResult.visibility = View.GONE
        tvCleanResult.setOnClickListener(View.OnClickListener { doClean() })
        llBack.setOnClickListener { hostActivity?.onBackPressed() }
    }

    /**
     * Each item copied from CleanManager is a new AppInfo, so changing its selected flag leaves
     * the source data untouched. The lists are never cleared, so a second call would append
     * duplicate groups and items.
     */
    private fun loadRubbishData() {
        EventBus.getDefault().post(
            TaskIdRecord(CleanEventType.showCleanButton)
        )
        val cacheApps = AppSettings()
        cacheApps.name = "应用垃圾"
        for (filter in CleanManager.getCacheData().mCacheList) {
            val item = AppInfo()
            item.selected = true
            item.cacheSize = filter.cacheSize
            item.icon = filter.icon
            item.packageName = filter.packageName
            item.appName = filter.appName
            cacheItems.add(item)
        }
        // The group size is the sum of its items, e.g. items of 10, 20 and 30 bytes give a group
        // size of 60.
        var cacheSize: Long = 0
        for (item in cacheItems) {
            cacheSize += item.cacheSize
        }
        cacheApps.size = cacheSize
        cacheApps.enabled = true
        groupList.add(cacheApps)
        childList.add(cacheItems)
        val memoryApps = AppSettings()
        memoryApps.name = "内存加速"
        // If reading running-app data throws, any items added before the failure are kept. The
        // memory group is still added, possibly empty, so the index layout stays the same.
        try {
            for (filter in CleanManager.getRunningAppData().mAppList) {
                val item = AppInfo()
                item.selected = true
                item.packageName = filter.packageName
                item.memorySize = filter.memorySize
                item.icon = filter.icon
                item.appName = filter.appName
                memoryItems.add(item)
            }
        } catch (e: Exception) {
        }
        var memorySize: Long = 0
        for (item in memoryItems) {
            memorySize += item.memorySize
        }
        memoryApps.size = memorySize
        memoryApps.enabled = true
        groupList.add(memoryApps)
        childList.add(memoryItems)
        adapter!!.setGroups(groupList)
        adapter!!.setChildren(childList)
        adapter!!.notifyDataSetChanged()
        val groupCount = adapter!!.groupCount
        // Every group is expanded so its items show without a tap.
        for (i in 0 until groupCount) {
            lvRubbish.expandGroup(i)
        }
        // This is posted only after both groups are in the adapter, so the handler totals the new
        // items.
        EventBus.getDefault().post(
            TaskIdRecord(CleanEventType.refreshSelected)
        )
    }

    /**
     * If nothing is selected, only a hint toast is shown and no data changes.
     */
    private fun doClean() {
        if (selectedSize > 0) {
            // step1 : 从缓存垃圾数据列表中移除选中的项目集合
            CleanManager.getCacheData().mCacheList
                .removeAll(selectedCacheList!!)

            // step2 : 计算被清理应用垃圾的总大小
            var cacheSize:Long = 0
            for (item in selectedCacheList!!) {
                cacheSize += item.cacheSize
            }

            // step3 : 计算被清理内存加速的应用占用内存总大小
            var memorySize:Long = 0
            for (item in selectedMemoryList!!) {
                memorySize += item.memorySize
            }
            // These fields are overwritten, not added to, so they hold only the sizes from this
            // clean.
            CleanManager.getCacheData().mCleanSize = cacheSize
            CleanManager.getRunningAppData().mCleanMemorySize = memorySize

            // 重新计算赋值内存加速提升比例
            val lastScale = (memorySize * CleanManager.getRunningAppData().mMemoryPercent * 100 / CleanManager.getRunningAppData().mMemorySize).toInt()

            // lastScale scales the freed memory by the memory percent, e.g. memorySize 200,
            // mMemoryPercent 30 and mMemorySize 1000 give 200*30*100/1000 = 600.
            CleanManager.getRunningAppData().mBoostPercent = lastScale
            // The boost result is recorded only when some memory was selected; otherwise only the
            // cleaned flag is cleared.
            if (memorySize > 0) {
                with(BatteryPreferences) {
                    // step4 : 记录内存加速的结果数据
                    phoneBoostTime = System.currentTimeMillis()
                    phoneBoostCleanAppSize = selectedMemoryList!!.size
                    savePhoneBoostPercent = lastScale
                    phoneBoostIsClean = true
                }
            } else {
                BatteryPreferences.phoneBoostIsClean = false
            }
            EventBus.getDefault().post(
                TaskIdHolder(45660001)
            )
            // Both the size hand-off and the switch to the cleaning screen are skipped when the
            // host is not a PhoneCleanActivity.
            if (activity is PhoneCleanActivity) (hostActivity as PhoneCleanActivity?)?.cleanSize = selectedSize
            (activity as? PhoneCleanActivity)?.showCleaningFragment(selectedSize)
        } else {
            showToast(
                ResourceHelper.getString(R.string.phone_clean_rubbish_no_select_hint_text)
            )
        }
    }

    override fun onViewReady(view: View?) {
        initViews()
        loadRubbishData()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_phone_rubbish

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {}
    /**
     * No pinned header view is supplied, and updateHeader does nothing.
     */
    override fun getHeaderView(): ViewGroup? {
        return null
    }

    override fun updateHeader(
        headerView: ViewGroup?,
        firstVisibleGroupPos: Int
    ) {
    }

    /**
     * Each refresh rebuilds both selected lists and selectedSize from the adapter's current items.
     * For example, a selected 10 MB cache item, an unselected 5 MB cache item and a selected 20 MB
     * memory item give selectedSize 30 MB and a total of 35 MB.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCleanEvent(record: TaskIdRecord) {
        if (record.taskId == CleanEventType.refreshSelected) {
            // 计算选中以及总的文件大小
            var total: Long = 0
            selectedSize = 0
            selectedCacheList = ArrayList()
            selectedMemoryList = ArrayList()
            val children: ArrayList<ArrayList<AppInfo>>? = adapter?.children
            for (i in 0 until children!!.size) {
                val childItems: ArrayList<AppInfo>? = children[i]
                // Index 0 is the cache group and index 1 the memory group, because loadRubbishData adds
                // them in that order. Reordering groupList or childList breaks this mapping.
                if (i == 0) {
                    // 应用垃圾
                    for (filter in childItems!!) {
                        if (filter.selected) {
                            selectedCacheList?.add(filter)
                            selectedSize += filter.cacheSize
                        }
                        total += filter.cacheSize
                    }
                } else if (i == 1) {
                    // 内存加速
                    for (filter in childItems!!) {
                        if (filter.selected) {
                            selectedMemoryList?.add(filter)
                            selectedSize += filter.memorySize
                        }
                        total += filter.memorySize
                    }
                }
            }

            // 格式化数据
            val selected = AppInfoHelper.formatFileSize(selectedSize)
            val allSize = AppInfoHelper.formatFileSize(total)
            tvCleanResult.text = resources.getString(R.string.phone_clean_rubbish_text, selected)

            tvSelectSize.text =
                resources.getString(R.string.phone_clean_rubbish_select_text, selected)
            // The checks run from longest unit to shortest because "B" is also contained in "GB",
            // "MB" and "KB". For example, "1.5GB" gives the number "1.5" and the unit "GB". If the
            // text holds none of these units, both labels keep their old text.
            if (allSize.contains("GB")) {
                tvTotalSize.text = allSize.replace("GB", "")
                tvTotalUnit.text = "GB"
            } else if (allSize.contains("MB")) {
                tvTotalSize.text = allSize.replace("MB", "")
                tvTotalUnit.text = "MB"
            } else if (allSize.contains("KB")) {
                tvTotalSize.text = allSize.replace("KB", "")
                tvTotalUnit.text = "KB"
            } else if (allSize.contains("B")) {
                tvTotalSize.text = allSize.replace("B", "")
                tvTotalUnit.text = "B"
            }
        } else if (record.taskId == CleanEventType.showCleanButton) {
            // This reveals the button that initViews hid.
            tvCleanResult.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onGroupClick(
        parent: ExpandableListView?,
        v: View?,
        groupPosition: Int,
        id: Long
    ): Boolean {
        // Returning false leaves the click to ExpandableListView, so groups still expand and
        // collapse as usual.
        return false
    }
}
