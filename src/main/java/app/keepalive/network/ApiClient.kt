/*
 * Builds the Retrofit ApiService that the repositories call. Each request passes through
 * SignInterceptor and then a body-level HttpLoggingInterceptor. Responses are parsed by Gson and
 * checked by ResponseCodeFactory, and calls come back as RxJava 3 Observables. The companion keeps
 * one client and rebuilds it whenever its baseUrl changes.
 */
package app.keepalive.network

import androidx.collection.ArrayMap
import app.network.error.ApiException
import app.network.interceptor.MessageLogger
import app.network.interceptor.SignInterceptor
import app.remote.model.AdConfigEntity
import app.remote.model.AppVersionEntity
import app.remote.model.NewsEntity
import app.remote.model.UpdateInfo
import app.remote2.model.ParamEntity
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.lang.reflect.Type

class ApiClient private constructor(private val baseUrl: String) {

    interface ApiService {
        @POST("api/user/guest")
        fun registerGuest(): Observable<ResponseData<UpdateInfo>>

        @GET("api/app/config")
        fun settings(): Observable<ResponseData<Map<String, String>>>

        @POST("api/device/report")
        fun adConfig(@Body params: ArrayMap<String, Any?>): Observable<ResponseData<AdConfigEntity>>

        @GET("api/app/version")
        fun appVersion(@Query("appType") appType: String, @Query("appVersion") appVersion: String): Observable<ResponseData<AppVersionEntity>>

        @POST("api/feedback")
        fun submitParam(@Body param: ParamEntity): Observable<ResponseData<Any>>

        @GET("api/news")
        fun news(@Query("type") type: String): Observable<ResponseData<List<NewsEntity>>>
    }

    /**
     * OkHttp runs application interceptors in the order they were added, so the logger records
     * each request after SignInterceptor has handled it. Level.BODY logs full request and response
     * bodies.
     */
    private val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .addInterceptor(SignInterceptor())
                .addInterceptor(HttpLoggingInterceptor(MessageLogger()).setLevel(HttpLoggingInterceptor.Level.BODY))
                .build()
        )
        .addConverterFactory(ResponseCodeFactory(GsonConverterFactory.create()))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun api(): ApiService = service

    /**
     * 非 200 的返回码转成 ApiException，交给 SimpleObserver.onError
     */
    private class ResponseCodeFactory(private val gson: Converter.Factory) : Converter.Factory() {
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
            // Returning null when Gson has no converter lets Retrofit try the next factory.
            val converter = gson.responseBodyConverter(type, annotations, retrofit) ?: return null
            return Converter<ResponseBody, Any?> { body ->
                converter.convert(body).also {
                    // Only ResponseData results are checked; other body types pass through
                    // unchanged. For example, code 401 throws ApiException(401, msg, data) during
                    // conversion, and the Observable then delivers it as an error.
                    if (it is ResponseData<*> && it.code != 200) throw ApiException(it.code, it.msg, it.data)
                }
            }
        }

        /**
         * Request bodies are serialised by Gson without change.
         */
        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit) =
            gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }

    companion object {
        /**
         * 服务器地址；测试与启动命令把它指向本机的替身服务器
         */
        var baseUrl: String = System.getProperty("app.api.baseUrl", "http://127.0.0.1:8080/")!!

        private var client: ApiClient? = null

        val instance: ApiClient
            /**
             * Synchronized so that concurrent first calls build a single client. The cached client
             * is reused while its own baseUrl equals this one. For example, after baseUrl is set
             * to a new value, the next call builds a client for it and replaces the cache.
             */
            @Synchronized get() = client?.takeIf { it.baseUrl == baseUrl } ?: ApiClient(baseUrl).also { client = it }
    }
}
