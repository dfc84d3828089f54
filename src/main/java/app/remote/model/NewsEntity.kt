package app.remote.model

import app.keepalive.base.BaseEntity

/**
 * One news item of a lock-screen channel, as the news path serves it.
 */
data class NewsEntity(val title: String, val source: String, val time: String) : BaseEntity()
