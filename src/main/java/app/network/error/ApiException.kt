/*
 * Unchecked exception carrying an API error code, an optional message and a payload.
 */
package app.network.error

class ApiException(val errorCode: Int, msg: String?, private val data: Any?) : RuntimeException(msg) {
    val msg = msg
}
