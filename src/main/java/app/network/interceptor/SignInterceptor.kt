/*
 * Adds identifying headers to each outgoing OkHttp request, builds a signing string, and attaches
 * its uppercased MD5 digest as "sign". The signing string is built in one of two ways. URLs
 * containing adsdk/api/control are signed over key-sorted name/value pairs and receive the sign as
 * a query parameter. All other URLs are signed over sorted query values or the raw body, then the
 * path, then the secret, and receive the sign as a header. The guid in ConfigStore is set from the
 * device id on every call before it is sent.
 */
package app.network.interceptor

import android.os.Build
import app.battery.util.BatteryPreferences
import app.battery.util.DeviceUtils
import app.battery.util.JsonUtils
import app.battery.util.LogWriter
import app.battery.util.Md5Signer
import app.config.IntentKeys.ConfigStore
import com.qb.battery.App
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.nio.charset.Charset
import java.util.TreeMap
import java.util.UUID

class SignInterceptor : Interceptor {

    /**
     * 对应请求的密钥
     */
    private val signingSecret = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
    /**
     * Methods are compared with these literals, so PUT, DELETE and any other non-GET method take
     * the body branches, and their signing string still contains the literal POST.
     */
    private val httpGet = "GET"
    private val httpPost = "POST"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val prefs = BatteryPreferences
        var token = prefs.token

        val passportId = prefs.getPassportId()
        // The channel comes from manifest meta-data, and the !! below throws NullPointerException
        // when that key is absent, which fails the whole call.
        val umengChannel = DeviceUtils.getMetaDataString(App.instance, "UMENG_CHANNEL")
        ConfigStore.apply {
            setGuid(DeviceUtils.getDeviceId(App.instance))
            if ("ffffffffffffffffffffffff" == getGuid()) {
                setGuid(DeviceUtils.getDeviceId(App.instance))
            }
        }
        // Headers are added before signing, but none of them feed the signing string. From here on
        // the method reads request, not original. The ts and requestId headers differ on every
        // call.
        val request = original.newBuilder()
                .addHeader("token", token)
                .addHeader("uid", passportId)
                .addHeader("channel", umengChannel!!)
                .addHeader("platform", "android")
                .addHeader("ts", System.currentTimeMillis().toString())
                .addHeader("guid", ConfigStore.getGuid())
                .addHeader("appVersion", DeviceUtils.getVersionName(App.instance) ?: "")
                .addHeader("model", Build.BRAND + " " + Build.MODEL)
                .addHeader("osVersion", Build.VERSION.RELEASE)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("requestId", UUID.randomUUID().toString())
                .build()
        val sBuilder = StringBuilder()
        // TreeMap orders keys by natural String order, so the result does not depend on parameter
        // order in the URL or JSON. A repeated key overwrites the earlier entry.
        val sortParams = TreeMap<String, Any>()
        val httpUrl = request.url
        //如果路径中包含adsdk/api/control路径，则将sign放进url中。
        if (httpUrl.toString().contains("adsdk/api/control")) {
            if (httpGet == request.method) {//GET请求
                val size = httpUrl.querySize
                for (i in 0 until size) {
                    val name = httpUrl.queryParameterName(i)
                    // Only the first value of a repeated name is kept. For example, ?b=2&a=1&a=3
                    // yields a=1, b=2. A name with no value makes the !! throw.
                    val value = httpUrl.queryParameterValues(name)[0]
                    sortParams[name] = value!!
                }
            } else {//非GET请求
                val body = request.body
                val buffer = Buffer()
                // A write failure is only printed, and signing continues over whatever the buffer
                // holds. A null body skips the write, but the body!! just below then throws.
                try {
                    body?.writeTo(buffer)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // The charset comes from the Content-Type header when it names one, and falls back
                // to UTF-8 otherwise.
                var charset: Charset? = Charset.forName("UTF-8")
                val contentType = body!!.contentType()
                if (contentType != null) {
                    charset = contentType.charset(Charset.forName("UTF-8"))
                }
                val param = buffer.readString(charset!!)
                val params = JsonUtils.jsonToMap(param)
                for (key in params.keys) {
                    // Every JSON value must be a String. Numbers, booleans, nested objects or null
                    // make the cast throw, and that exception leaves intercept.
                    val value = params[key] as String
                    sortParams[key] = value
                }
            }
            // Each key is followed by its whitespace-trimmed value, with no separators. For a=1
            // and b=2 the string is "a1b2". This branch appends neither a path nor a secret.
            for (key in sortParams.keys) {
                val value = sortParams[key] as String
                sBuilder.append(key)
                sBuilder.append(value.trim { it <= ' ' })
            }
        } else {//非adsdk/api/control路径
            if (httpGet == request.method) { // GET请求
                val size = httpUrl.querySize
                for (i in 0 until size) {
                    val name = httpUrl.queryParameterName(i)
                    val list = httpUrl.queryParameterValues(name)
                    @Suppress("UNCHECKED_CAST")
                    val listNonNull = ArrayList<String>(list as List<String>)
                    listNonNull.sort()
                    val value = JsonUtils.toJson(listNonNull)
                    sortParams[name] = value
                }
                // Only the values are appended, in key order. Parameter names never enter the
                // signing string on this branch.
                for (key in sortParams.keys) {
                    val value = sortParams[key] as String?
                    sBuilder.append(value?.trim())
                }
            } else {//非GET请求
                val body = request.body
                val buffer = Buffer()
                try {
                    body!!.writeTo(buffer)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                var charset: Charset? = Charset.forName("UTF-8")
                val contentType = body!!.contentType()
                if (contentType != null) {
                    charset = contentType.charset(Charset.forName("UTF-8"))
                }
                val param = buffer.readString(charset!!)
                LogWriter.logWithTag("post request", param)

                val params = JsonUtils.jsonToMap(param)
                if (params != null) {
                    for (key in params.keys) {
                        val value = params[key]!!
                        val encodeValue = JsonUtils.toJson(value)
                        sortParams[key] = encodeValue
                    }
                }
                // The decoded body text is signed exactly as sent, so any change in its whitespace
                // or key order changes the sign.
                sBuilder.append(param)
            }
            val pathSegments = httpUrl.pathSegments

            // Rebuilds the path from decoded segments, each prefixed with "/". For example,
            // /v1/user/ has segments v1, user and an empty one, which gives "/v1/user/".
            var path = ""
            for (thisStr in pathSegments) {
                path += "/$thisStr"
            }

            // For GET the string is values, then path, then secret. For example, ?id=7 on /v1/item
            // gives "7/v1/item" followed by the secret. Other methods give body, then "POST", then
            // path, then secret.
            if (httpGet == request.method) {//GET请求
                sBuilder.append(path)
                        .append(signingSecret)
            } else {//非GET请求
                sBuilder.append(httpPost)
                        .append(path)
                        .append(signingSecret)
            }
        }


        // The !! throws if Md5Signer returns null. Uppercasing fixes the letter case sent to the
        // server.
        val sign = Md5Signer.md5(sBuilder.toString())!!.uppercase()
        var finalRequest: Request? = null
        // The same URL test picks where the sign goes. Adding it as a query parameter changes the
        // URL only after the digest has been computed.
        if (request.url.toString().contains("adsdk/api/control")) {
            val urlBuilder = httpUrl.newBuilder()
            val url = urlBuilder.addQueryParameter("sign", sign)
                    .build()
            finalRequest = request.newBuilder()
                    .url(url)
                    .build()
        } else {
            finalRequest = request.newBuilder()
                    .addHeader("sign", sign)
                    .build()
        }
        // Only the signed copy is forwarded, so every downstream interceptor and the server see
        // the added headers and the sign.
        return chain.proceed(finalRequest)
    }
}
