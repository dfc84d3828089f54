/*
 * The settings screen as its presenter sees it: a toast for failure messages and a dialog for a
 * fetched version entry.
 */
package app.common.battery.module.setting.view

import app.base.BoostView
import app.remote.model.AppVersionEntity

interface SettingView : BoostView {

    fun showToast(msg: String?)

    fun showUpdateDialog(appVersionEntity: AppVersionEntity?)
}
