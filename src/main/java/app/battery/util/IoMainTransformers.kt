/*
 * Supplies one reusable RxJava ObservableTransformer, applied with compose, so call sites share
 * the same threading without repeating the scheduler calls.
 */
package app.battery.util

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.schedulers.Schedulers

object IoMainTransformers {

    // 上游在 IO 线程订阅，结果切回主线程
    fun <T : Any> transformer(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
