/*
 * Callbacks a presenter can invoke on its view; each defaults to doing nothing, so implementers
 * override only the ones they use.
 */
package app.base

interface BoostView {
    fun showLoading() {}
    fun hideLoading() {}
    fun showLoading2() {}
    fun showError() {}
    fun onNetworkError() {}
}
