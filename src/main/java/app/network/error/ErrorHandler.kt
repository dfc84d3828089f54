/*
 * Sorts a thrown error by its type: HTTP and I/O failures only log their message when it is
 * non-null. ApiException is logged and then routed by errorCode to a log line, to nothing, or to a
 * toast. Any other Throwable falls through with no effect.
 */
package app.network.error

import app.battery.util.LogWriter
import app.ui.showToast
import com.qb.battery.App
import com.qb.battery.R
import retrofit2.HttpException
import java.io.IOException

object ErrorHandler {
    fun handleException(e: Throwable) {
        when (e) {
            is HttpException -> {
                e.message?.let { it ->
                    LogWriter.log(it)
                }
            }
            is IOException -> {
                e.message?.let { it ->
                    LogWriter.log(it)
                }
            }
            is ApiException -> {
                LogWriter.log("Api接口返回错误")
                handleApiException(e)
            }
        }
    }

    private fun handleApiException(e: ApiException) {
        when (e.errorCode) {
            10000 -> {
                LogWriter.log("Api接口返回数据为空")
            }
            // Codes 401, 402 and 403 produce neither a log line nor a toast.
            401, 402, 403 -> {

            }
            else -> showToast(buildErrorMessage(e))
        }
    }

    private fun buildErrorMessage(e: ApiException): String {
        // Shows the exception's own message, or the generic network-error string when that message
        // is null.
        return e.msg ?: App.instance.getString(R.string.common_network_error)
    }
}
