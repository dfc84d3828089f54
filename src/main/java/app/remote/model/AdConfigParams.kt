package app.remote.model

import app.keepalive.base.BaseEntity

/**
 * 广告配置的参数，原样保存
 */
class AdConfigParams : BaseEntity()
