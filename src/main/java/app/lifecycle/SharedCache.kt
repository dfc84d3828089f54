package app.lifecycle

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object SharedCache {
    private val cache = ConcurrentHashMap<String, Any>(32)
    private var timestamp: Long? = null
    private var inited: Boolean = false
    private var running: Boolean = false
    private var cachedString: String? = null
    private var cachedInteger: Int? = null
    private var cachedBoolean: Boolean? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val keyCount = AtomicLong()

    fun getTimestamp() = timestamp
    fun setTimestamp(value: Long?) {
        timestamp = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String?): T? {
        // ConcurrentHashMap rejects null keys, so a null name throws here.
        return cache[name] as T?
    }

    fun put(name: String, arg: Any) {
        cache[name] = arg
    }

    @JvmStatic
    fun clear() {}

    @JvmStatic
    fun reset() {}

    // Stores arg under a generated key; a positive removeInterval (ms) schedules its removal.
    fun storeTemporary(arg: Any, removeInterval: Long): String {
        // The key is the thread id plus the current milliseconds and a count, so two calls on one
        // thread in the same millisecond get two keys.
        val key = Thread.currentThread().id.toString() + "#" + System.currentTimeMillis() + "#" + keyCount.incrementAndGet()
        cache[key] = arg
        if (removeInterval > 0) {
            // The key doubles as the message token, so remove can cancel this pending removal.
            // The delay counts uptime.
            mainHandler.postAtTime(RemoveTask(key), key, SystemClock.uptimeMillis() + removeInterval)
        }
        return key
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> remove(name: String?): T? {
        // A null name clears every pending task on this handler. ConcurrentHashMap rejects null
        // keys, so the remove below then throws.
        mainHandler.removeCallbacksAndMessages(name)
        return cache.remove(name) as T?
    }

    @JvmStatic
    fun onPause() {}

    @JvmStatic
    fun onStop() {}

    @JvmStatic
    fun onResume() {}

    @JvmStatic
    fun isInited(): Boolean {
        return inited
    }

    @JvmStatic
    fun setInited(value: Boolean) {
        inited = value
    }

    @JvmStatic
    fun isRunning(): Boolean {
        return running
    }

    @JvmStatic
    fun setRunning(value: Boolean) {
        running = value
    }

    @JvmStatic
    var stringValue: String?
        get() = cachedString
        set(value) {
            cachedString = value
        }

    @JvmStatic
    fun getIntegerValue(): Int? {
        return cachedInteger
    }

    @JvmStatic
    fun setIntegerValue(value: Int?) {
        cachedInteger = value
    }

    @JvmStatic
    var booleanValue: Boolean?
        get() = cachedBoolean
        set(value) {
            cachedBoolean = value
        }

    class RemoveTask(private val key: String) : Runnable {
        override fun run() {
            // Runs on the main thread once the interval has elapsed.
            remove<Any?>(key)
        }
    }
}
