package app.remote2.model

import app.keepalive.base.BaseEntity

/**
 * 意见反馈提交的内容
 */
class ParamEntity(val tags: List<String>, val content: String) : BaseEntity()
