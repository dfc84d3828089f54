/*
 * Task object with an optional name, null until set, plus the inherited taskId.
 */
package app.task

class TaskName : TaskBase() {
    var name: String? = null
}
