// Stand-in for BaseRecyclerViewAdapterHelper's item with a type (com.chad.library.adapter.base.entity).
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    fun getItemType(): Int
}
