/*
 * Presenter for CheckView; everything it does comes from BasePresenter.
 */
package app.presenter

import app.base.BasePresenter
import app.view.CheckView

class CheckPresenter : BasePresenter<CheckView>()
