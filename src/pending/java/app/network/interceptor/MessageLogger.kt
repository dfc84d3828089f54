package app.network.interceptor

import app.battery.util.LogWriter

class MessageLogger : l.b.a_2.b {
    override fun a(message: String) {
        LogWriter.log(message)
    }
}
