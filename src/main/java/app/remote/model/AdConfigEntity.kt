/*
 * Holds the ad configuration for one app id: an enable flag and its parameters.
 */
package app.remote.model

import app.keepalive.base.BaseEntity

data class AdConfigEntity(val appId: String,
                          val isEnable : Boolean,
                          val params: AdConfigParams) : BaseEntity()
