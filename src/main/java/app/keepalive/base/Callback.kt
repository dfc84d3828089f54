/*
 * A result callback for repository requests: success data, a failure message, an error, and
 * completion.
 */
package app.keepalive.base

interface Callback<T> {
    fun onSuccess(data: T)
    fun onFail(msg: String?)
    fun onError()
    fun onComplete()
}
