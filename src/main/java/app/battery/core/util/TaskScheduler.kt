/*
 * Delays an EventBus post: schedule queues a main-thread callback that, after delayMs, posts
 * TaskIdRecord(taskId) to the default bus, where subscribers match on the id.
 */
package app.battery.core.util

import android.os.Handler
import android.os.Looper
import app.battery.util.StaleChecker
import app.task.TaskIdRecord
import org.greenrobot.eventbus.EventBus

/**
 * 定时任务：到时后在 EventBus 上发出 TaskIdRecord(taskId)
 */
object TaskScheduler {

    /**
     * Bound to the main looper, so every scheduled post runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 各功能数据的有效期，调用方减去已过去的时间得到剩余延时
     */
    fun validityPeriod(): Long = StaleChecker.TIMEOUT_MS

    fun schedule(taskId: Int, delayMs: Long) {
        // Nothing cancels or merges these posts: scheduling the same id twice posts two events,
        // and a delay of zero or less runs on the next loop pass.
        handler.postDelayed({ EventBus.getDefault().post(TaskIdRecord(taskId)) }, delayMs)
    }
}
