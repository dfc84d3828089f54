/*
 * Task object whose only content is the taskId given at construction, stored in an overriding
 * property.
 */
package app.task

class TaskIdHolder(taskId: Int) : TaskBase() {

    override var taskId: Int = taskId
}
