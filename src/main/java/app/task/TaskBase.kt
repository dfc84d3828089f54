/*
 * Base for task objects, holding an open, mutable taskId that defaults to 0.
 */
package app.task

open class TaskBase {
    open var taskId: Int = 0
}
