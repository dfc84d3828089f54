/*
 * Task object that sets its overriding, mutable taskId from the constructor and adds nothing else.
 */
package app.task

class TaskIdRecord(taskId: Int) : TaskBase() {
    override var taskId: Int = taskId
}
