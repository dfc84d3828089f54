// Stand-in for BaseRecyclerViewAdapterHelper's view holder (com.chad.library.adapter.base.viewholder).
package com.chad.library.adapter.base.viewholder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Looks each view up anew on every call, whereas the library's holder caches the views it has
 * found.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        itemView.findViewById<TextView>(viewId).text = value
        return this
    }

    fun setImageDrawable(@IdRes viewId: Int, drawable: Drawable?): BaseViewHolder {
        itemView.findViewById<ImageView>(viewId).setImageDrawable(drawable)
        return this
    }
}
