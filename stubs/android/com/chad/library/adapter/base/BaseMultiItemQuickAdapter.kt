// Stand-in for BaseRecyclerViewAdapterHelper's multi-type adapter (com.chad.library.adapter.base): each
// row inflates the layout registered for its item type and is filled by convert.
package com.chad.library.adapter.base

import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, VH : BaseViewHolder>(data: MutableList<T>? = null) :
    RecyclerView.Adapter<VH>() {
    private val data: MutableList<T> = data ?: arrayListOf()
    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    protected abstract fun convert(holder: VH, item: T)

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int = data[position].getItemType()

    /**
     * Always builds a plain BaseViewHolder, so a VH subclass is never made here, unlike the
     * library, which creates that subclass by reflection.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(layouts.get(viewType), parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) = convert(holder, data[position])
}
