/*
 * Holds one mutable, process-wide integer that starts at 11.
 */
package app.network.error

object CounterHolder {
    var count = 11
}
