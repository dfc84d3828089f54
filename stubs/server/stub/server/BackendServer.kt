// Replacement for the app's backend, for the tests and the start command: a small
// HTTP server on 127.0.0.1 with the JDK's com.sun.net.httpserver and Gson. It checks each request's
// `sign` header as SignInterceptor computes it, issues and remembers guest accounts, serves the config
// map and the news from data files under stubs/server/data, keeps device reports and feedback, and
// compares app versions. Every answer is {"code": ..., "msg": ..., "data": ...}.
package stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** [dataDir] is read relative to the working directory, the project base dir in the tests. */
class BackendServer(dataDir: File = File("stubs/server/data")) {

    data class Guest(val uid: String, val token: String, val createTime: String)

    private val gson = Gson()
    private val out = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null

    /** Guest accounts by device id (the `guid` header). */
    val guests: MutableMap<String, Guest> = ConcurrentHashMap()
    val deviceReports: MutableList<JsonObject> = CopyOnWriteArrayList()
    val feedback: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The config map served by api/app/config: each value is itself a JSON document. */
    val config: MutableMap<String, String> = ConcurrentHashMap(
        gson.fromJson<Map<String, Any>>(File(dataDir, "config.json").readText(), object : TypeToken<Map<String, Any>>() {}.type)
            .mapValues { (_, v) -> gson.toJson(v) })
    private val news: Map<String, JsonArray> =
        gson.fromJson(File(dataDir, "news.json").readText(), object : TypeToken<Map<String, JsonArray>>() {}.type)
    private val release: JsonObject = gson.fromJson(File(dataDir, "version.json").readText(), JsonObject::class.java)

    /** The newest app version; api/app/version offers it to an app whose version is older. */
    @Volatile
    var latestVersion: String = release["version"].asString

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Listens on 127.0.0.1:[port]; 0 takes a free port. */
    fun start(port: Int = 0): BackendServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    try {
                        handle(it)
                    } catch (e: RuntimeException) { // a body that is not the JSON asked for
                        answer(it, 400, "bad request", null, 400)
                    }
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        val query = queryParams(ex.requestURI.rawQuery)
        if (ex.requestHeaders.getFirst("sign") != sign(ex.requestMethod, path, query, body)) {
            return answer(ex, 401, "sign error", null)
        }
        when ("${ex.requestMethod} $path") {
            "POST /api/user/guest" -> {
                val guid = ex.requestHeaders.getFirst("guid") ?: return answer(ex, 400, "guid missing", null)
                answer(ex, 200, "ok", guests.computeIfAbsent(guid) {
                    Guest((100001 + guests.size).toString(), UUID.randomUUID().toString().replace("-", ""),
                        System.currentTimeMillis().toString())
                })
            }
            "GET /api/app/config" -> answer(ex, 200, "ok", config)
            "POST /api/device/report" -> {
                val report = gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
                deviceReports.add(report)
                answer(ex, 200, "ok", mapOf("appId" to report["appId"]?.asString, "isEnable" to true, "params" to JsonObject()))
            }
            "GET /api/app/version" -> {
                val version = release.deepCopy()
                version.addProperty("version", latestVersion)
                version.addProperty("androidPackageUrl", baseUrl + release["androidPackageUrl"].asString)
                version.addProperty("isEnabled", isNewer(latestVersion, query["appVersion"]?.firstOrNull() ?: ""))
                answer(ex, 200, "ok", version)
            }
            "POST /api/feedback" -> {
                feedback.add(gson.fromJson(body, JsonObject::class.java) ?: JsonObject())
                answer(ex, 200, "ok", null)
            }
            "GET /api/news" -> answer(ex, 200, "ok", news[query["type"]?.firstOrNull()] ?: JsonArray())
            else -> answer(ex, 404, "not found", null, 404)
        }
    }

    private fun answer(ex: HttpExchange, code: Int, msg: String, data: Any?, status: Int = 200) {
        val bytes = out.toJson(mapOf("code" to code, "msg" to msg, "data" to data)).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun queryParams(rawQuery: String?): Map<String, List<String>> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
            { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
            { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })

    /**
     * SignInterceptor's rule: for GET, each query parameter in name order as the JSON list of its sorted
     * values, then the path; for any other method, the body, then "POST" and the path; then the secret.
     * The sign is the upper-case MD5 of that string.
     */
    private fun sign(method: String, path: String, query: Map<String, List<String>>, body: String): String {
        val text = if (method == "GET") {
            TreeMap(query).values.joinToString("") { gson.toJson(it.sorted()).trim() } + path
        } else {
            body + "POST" + path
        } + SECRET
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
    }

    /** Compares dotted versions number by number ("1.10.0" is newer than "1.9"). */
    private fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private companion object {
        /** SignInterceptor's signing secret. */
        const val SECRET = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
    }
}
