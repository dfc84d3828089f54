/*
 * Supplies the privacy-policy and user-agreement page addresses, each chosen after reading the
 * channel from manifest meta-data through DeviceUtils.getMetaDataString.
 */
package app.battery.util

import android.text.TextUtils
import com.qb.battery.App

object ProtocolUrls {

    fun getPrivacyPolicyUrl(): String? {
        val channelName = DeviceUtils.getMetaDataString(App.instance, "UMENG_CHANNEL")
        // An empty or null channel, including the empty string from a failed package lookup, takes
        // the first branch, as do the two named channels.
        return if (TextUtils.isEmpty(channelName) ||
            channelName == "huawei" ||
            channelName == "vivo") {
            "https://h5.app.example/h5/protocol/privacy"
        } else {
            "https://h5.app.example/h5/protocol/privacy"
        }
    }

    fun getUserAgreementUrl(): String? {
        val channelName = DeviceUtils.getMetaDataString(App.instance, "UMENG_CHANNEL")
        return if (TextUtils.isEmpty(channelName) ||
            channelName == "huawei" ||
            channelName == "vivo") {
            "https://h5.app.example/h5/protocol/user"
        } else {
            "https://h5.app.example/h5/protocol/user"
        }
    }
}
