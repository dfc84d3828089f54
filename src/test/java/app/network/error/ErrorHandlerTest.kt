/*
 * Checks how ErrorHandler reacts to API, HTTP and I/O errors, using Robolectric's toast and log
 * shadows. It also checks that startup still goes from SplashActivity to MainActivity in two
 * cases: when the backend is unreachable, and when the backend answers with an error code.
 */
package app.network.error

import app.battery.util.BatteryPreferences
import app.keepalive.network.ApiClient
import com.sun.net.httpserver.HttpServer
import com.qb.battery.AppRule
import com.qb.battery.module.home.ui.MainActivity
import com.qb.battery.module.home.ui.SplashActivity
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ErrorHandlerTest {

    @get:Rule
    val rule = AppRule()

    /**
     * Matches whole log messages under the tag "battery", so each expected text must be exact.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("battery").any { it.msg == text }

    @Test
    fun apiErrorsToastTheirMessageExceptAuthAndEmptyData() {
        ErrorHandler.handleException(ApiException(500, "服务器繁忙", null))
        assertEquals("服务器繁忙", ShadowToast.getTextOfLatestToast())
        // A null message falls back to the common network-error string.
        ErrorHandler.handleException(ApiException(501, null, null))
        assertEquals(rule.app.getString(com.qb.battery.R.string.common_network_error), ShadowToast.getTextOfLatestToast())

        // Reset so that the null check below sees only toasts caused by the following codes.
        ShadowToast.reset()
        // None of these codes may toast, and at least one of them must log the empty-data message.
        for (code in listOf(401, 402, 403, 10000)) ErrorHandler.handleException(ApiException(code, "x", null))
        assertNull(ShadowToast.getLatestToast())
        assertTrue(logged("Api接口返回数据为空"))
    }

    @Test
    fun httpAndIoFailuresAreLogged() {
        // Retrofit builds this exception's message as "HTTP 404 Response.error()", which is the
        // text expected in the log.
        ErrorHandler.handleException(HttpException(Response.error<Any>(404, "".toResponseBody())))
        ErrorHandler.handleException(IOException("connection refused"))
        assertTrue(logged("HTTP 404 Response.error()"))
        assertTrue(logged("connection refused"))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun startReachesTheMainScreenWhenTheServerIsGone() {
        BatteryPreferences.setAgreePrivateFlag(true)
        // With the backend stopped, the connection is refused. Startup must still reach
        // MainActivity and log the connect failure.
        rule.server.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // waitFor pumps the main looper, because the request's answer arrives on another thread.
        rule.waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        rule.waitFor { ShadowLog.getLogsForTag("battery").any { "Failed to connect" in it.msg } }
    }

    @Test
    fun anErrorCodeFromTheServerIsToastedAndTheStartGoesOn() {
        // Port 0 lets the system pick a free loopback port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = "{\"code\":500,\"msg\":\"服务器繁忙\",\"data\":null}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Points ApiClient at this server instead of the one AppRule started.
        ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}/"
        BatteryPreferences.setAgreePrivateFlag(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "服务器繁忙" }
        rule.waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        // The rule's after step stops only its own server, so this one is stopped here.
        server.stop(0)
    }
}
