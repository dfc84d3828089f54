/*
 * Event ids carried in TaskIdRecord; RubbishAdapter posts refreshSelected after every tick change.
 */
package base.app.core.constant

/**
 * 垃圾清理列表的事件（TaskIdRecord 的 taskId）
 */
object CleanEventType {
    const val showCleanButton = 701
    const val refreshSelected = 702
}
