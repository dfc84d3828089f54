/*
 * A base RxJava Observer that ignores the subscription's Disposable and by default sends errors to
 * ErrorHandler.handleException; subclasses supply onNext and onComplete.
 */
package app.keepalive.base

import app.network.error.ErrorHandler
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

abstract class SimpleObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {
        ErrorHandler.handleException(e)
    }
}
