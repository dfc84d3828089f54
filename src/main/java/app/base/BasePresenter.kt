/*
 * Holds a presenter's view between attachView and detachView; outside that window view is null, so
 * callers check it first.
 */
package app.base

open class BasePresenter<V : BoostView> {
    var view: V? = null
        private set

    fun attachView(v: V) {
        view = v
    }

    fun detachView() {
        view = null
    }
}
