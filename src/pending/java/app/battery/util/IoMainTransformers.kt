package app.battery.util

import g.a.a.c.o0

object IoMainTransformers {

    // 上游在 IO 线程订阅，结果切回主线程
    fun <T> transformer(): o0<T, T>? {
        // Each call builds a new transformer instance.
        return o0 { upstream ->
            upstream
                .subscribeOn(g.a.a.n.b.e())
                .observeOn(g.a.a.a.e.b.d())
        }
    }
}
