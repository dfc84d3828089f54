/*
 * View contract for showing fetched version info or an error message.
 */
package app.view

import app.base.BoostView
import app.remote.model.AppVersionEntity

interface AppVersionView : BoostView {

    fun showVersion(appVersionEntity: AppVersionEntity?)

    fun showError(msg: String?)
}
