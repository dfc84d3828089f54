/*
 * View contract that receives ad config, guest account info, a settings map or an error message.
 */
package app.view

import app.base.BoostView
import app.remote.model.AdConfigEntity
import app.remote.model.UpdateInfo

interface ParamsView : BoostView {

    fun showResult(data: AdConfigEntity)

    fun showError(msg: String?)

    fun showGuestAccount(data: UpdateInfo)

    fun showParams(data: Map<String, String>)
}
