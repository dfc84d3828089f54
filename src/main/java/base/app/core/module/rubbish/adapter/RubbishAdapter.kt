/*
 * Backs an expandable list with two parallel lists: groupList holds one AppSettings per group, and
 * childList at the same index holds that group's apps. Views are inflated or reused and filled
 * from those lists, and each tick image shows enabled or selected through isActivated. Every tap
 * changes the model, redraws all rows and posts the refresh event; the adapter computes no sizes
 * itself.
 */
package base.app.core.module.rubbish.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import app.battery.util.AppInfoHelper
import app.remote.model.AppInfo
import app.settings.AppSettings
import app.task.TaskIdRecord
import base.app.core.constant.CleanEventType
import com.qb.battery.R
import org.greenrobot.eventbus.EventBus

/**
 * The junk list: groups (cache at index 0, memory at 1, as PhoneRubbishFragment adds them) with
 * their apps. A group is ticked while enabled, an app while selected; ticking either posts
 * refreshSelected, on which PhoneRubbishFragment recomputes the sizes.
 */
class RubbishAdapter(
    private val activity: Activity,
    private var groupList: ArrayList<AppSettings>,
    private var childList: ArrayList<ArrayList<AppInfo>>
) : BaseExpandableListAdapter() {

    /**
     * Exposes the current child lists so the owner can read the selection. The type is nullable,
     * but the value returned is not.
     */
    val children: ArrayList<ArrayList<AppInfo>>? get() = childList

    fun setGroups(groups: ArrayList<AppSettings>) {
        // Only replaces the list; rows change once the caller invokes notifyDataSetChanged.
        groupList = groups
    }

    fun setChildren(children: ArrayList<ArrayList<AppInfo>>) {
        // Only replaces the list, which needs an entry for every group index; rows change once the
        // caller invokes notifyDataSetChanged.
        childList = children
    }

    override fun getGroupCount(): Int = groupList.size

    /**
     * Relies on childList having an entry at each group position; a shorter childList throws
     * IndexOutOfBoundsException here and in the view methods.
     */
    override fun getChildrenCount(groupPosition: Int): Int = childList[groupPosition].size

    override fun getGroup(groupPosition: Int): AppSettings = groupList[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): AppInfo = childList[groupPosition][childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids are positions and repeat across groups, which is consistent with hasStableIds
     * returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    /**
     * The rows themselves ignore taps; only the tick images have listeners.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // convertView is reused when given, so every field and the click listener are set again on
        // each bind to match the current group.
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.adapter_rubbish_group, parent, false)
        val group = groupList[groupPosition]
        view.findViewById<TextView>(R.id.tvGroupName).text = group.name
        view.findViewById<TextView>(R.id.tvGroupSize).text = AppInfoHelper.formatFileSize(group.size)
        view.findViewById<ImageView>(R.id.ivGroupFlag).apply {
            isActivated = group.enabled
            setOnClickListener {
                // A group tick gives all its apps the group's new state.
                group.enabled = !group.enabled
                // For example, a group of three apps with two selected and enabled false becomes
                // enabled, and all three apps become selected.
                for (child in childList[groupPosition]) child.selected = group.enabled
                onSelectionChanged()
            }
        }
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.adapter_running_app, parent, false)
        val child = childList[groupPosition][childPosition]
        view.findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(child.icon)
        view.findViewById<TextView>(R.id.tvText).text = child.appName
        view.findViewById<TextView>(R.id.tvMemSize).text =
            AppInfoHelper.formatFileSize(if (groupPosition == 0) child.cacheSize else child.memorySize)
        view.findViewById<ImageView>(R.id.ivFlag).apply {
            isActivated = child.selected
            setOnClickListener {
                child.selected = !child.selected
                // The group stays ticked only while all its apps are.
                groupList[groupPosition].enabled = childList[groupPosition].all { it.selected }
                onSelectionChanged()
            }
        }
        return view
    }

    private fun onSelectionChanged() {
        // Redraws group rows as well, since a child tap can flip its group's tick and a group tap
        // flips all its children.
        notifyDataSetChanged()
        EventBus.getDefault().post(TaskIdRecord(CleanEventType.refreshSelected))
    }
}
