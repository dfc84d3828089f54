/*
 * Forwards each OkHttp logging-interceptor line to LogWriter unchanged.
 */
package app.network.interceptor

import app.battery.util.LogWriter
import okhttp3.logging.HttpLoggingInterceptor

class MessageLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        LogWriter.log(message)
    }
}
