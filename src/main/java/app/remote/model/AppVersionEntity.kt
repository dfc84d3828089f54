/*
 * Holds a version-check result. Gson maps the JSON keys androidSize, description,
 * androidPackageUrl and version onto the renamed fields, while the two flags use their own names.
 */
package app.remote.model

import app.keepalive.base.BaseEntity
import com.google.gson.annotations.SerializedName

data class AppVersionEntity(@field:SerializedName(value = "androidSize") val size: String,
                            @field:SerializedName(value = "description") val remark: String,
                            @field:SerializedName(value = "androidPackageUrl") val downloadUrl: String,
                            @field:SerializedName(value = "version") val version: String,
                            val isEnabled: Boolean,
                            val isForcedUpgrade: Boolean) : BaseEntity()
