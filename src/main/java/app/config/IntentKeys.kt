/*
 * ConfigStore forwards the config JSON to CleanManager and keeps the charge-page flag and guid
 * only in memory. Those two values return to their initial values whenever the process restarts.
 */
package app.config

import app.activity.CleanManager

object IntentKeys {

    object ConfigStore {

        private var chargePageShown = false
        private var guid = ""

        /**
         * Intent 附加参数的键：是否从通知栏打开（BatteryScanActivity 用它传入口标记）
         */
        fun fromNotificationKey() = "from_notification"

        fun save(params: String) = CleanManager.setConfigJson(params)

        fun getConfigJson() = CleanManager.getConfigJson()

        fun isChargePageShown() = chargePageShown

        fun setChargePageShown(shown: Boolean) {
            chargePageShown = shown
        }

        fun getGuid() = guid

        fun setGuid(guid: String) {
            this.guid = guid
        }
    }
}
