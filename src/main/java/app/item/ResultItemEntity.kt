/*
 * One result row: image id, title, descriptions, routing fields and view type.
 */
package app.item

import app.keepalive.base.BaseEntity

data class ResultItemEntity(
        val imgId: Int,
        val title: CharSequence,
        val desc: String,
        val routerDesc: String,
        val routerType: Int,
        val viewType: Int
) : BaseEntity()
