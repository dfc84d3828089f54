/*
 * Checks request signing end to end. A GET, a POST with a map and a POST with an entity, all made
 * through ApiClient, must be accepted by the rule's backend with code 200. A request changed by an
 * interceptor after SignInterceptor has signed it must get code 401 back.
 */
package app.network.interceptor

import androidx.collection.ArrayMap
import app.keepalive.network.ApiClient
import app.remote2.model.ParamEntity
import com.qb.battery.AppRule
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInterceptorTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun theServerAcceptsTheSignOfAGetAndAPost() {
        val api = ApiClient.instance.api()
        // blockingFirst waits for the first item the returned stream emits.
        assertEquals(200, api.appVersion("ANDROID", "1.0.0").blockingFirst().code)
        assertEquals(200, api.adConfig(ArrayMap<String, Any?>().apply { put("appId", "a"); put("version", "1.0.0") }).blockingFirst().code)
        assertEquals(200, api.submitParam(ParamEntity(listOf("其它"), "很好用")).blockingFirst().code)
        // The server stored exactly one feedback entry, and its content matches what was sent.
        assertEquals("很好用", rule.server.feedback.single()["content"].asString)
    }

    @Test
    fun aRequestChangedAfterSigningIsRefused() {
        // OkHttp runs interceptors in the order added, so the second one changes appVersion after
        // the signature has been computed over the original query.
        val client = OkHttpClient.Builder()
            .addInterceptor(SignInterceptor())
            .addInterceptor { it.proceed(it.request().newBuilder().url(it.request().url.newBuilder().setQueryParameter("appVersion", "0.1").build()).build()) }
            .build()
        val body = client.newCall(Request.Builder().url(rule.server.baseUrl + "api/app/version?appType=ANDROID&appVersion=1.0.0").build()).execute().body!!.string()
        // Passing the body as the message shows the server's reply if the check fails.
        assertTrue(body, body.contains("\"code\":401"))
    }
}
