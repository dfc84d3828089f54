/*
 * Task object tracking code, progress and status for one taskId, all starting at 0.
 */
package app.task

import java.util.UUID

class TaskSession(taskId: Int) : TaskBase() {
    var code: Int = 0
    var progress: Int = 0
    var status = 0

    init {
        this.taskId = taskId
    }

    companion object {
        /**
         * Hash of a fresh random UUID, drawn once per process, so it changes between runs and may
         * be negative.
         */
        private val sessionIdA = UUID.randomUUID().hashCode()
        private val sessionIdB = UUID.randomUUID().hashCode()
        fun getSessionIdA(): Int {
            return sessionIdA
        }

        fun getSessionIdB(): Int {
            return sessionIdB
        }
    }
}
