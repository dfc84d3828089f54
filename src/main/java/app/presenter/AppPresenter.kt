/*
 * Presenter for AppView, adding nothing beyond what BasePresenter gives.
 */
package app.presenter

import app.base.BasePresenter
import app.view.AppView

class AppPresenter : BasePresenter<AppView>() {
}
