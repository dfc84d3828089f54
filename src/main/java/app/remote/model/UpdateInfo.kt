/*
 * Keeps its three fields private and exposes them through explicit getter methods.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

/**
 * 游客注册的结果
 */
class UpdateInfo(private val uid: String, private val token: String, private val createTime: String) : BaseEntity() {
    fun getUid() = uid
    fun getToken() = token
    fun getCreateTime() = createTime
}
