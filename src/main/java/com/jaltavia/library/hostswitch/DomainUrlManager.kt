/*
 * Builds one shared Retrofit client, reached through the lazy instance, that turns interface
 * declarations into Rx Observables with Gson parsing. Its OkHttp client runs two interceptors in
 * order. The logging one reads the whole response body into a string. The common one then adds
 * JSON headers, so the logging one sees the request before those headers are added. The dispatcher
 * caps concurrent calls and connection failures are not retried.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.jaltavia.library.hostswitch

import com.jaltavia.library.JaltaviaApp
import com.jaltavia.library.common.state.LogTag
import java.nio.charset.Charset
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okio.Buffer
import okio.BufferedSource
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class DomainUrlManager() {
    private val retrofit: Retrofit

    init {
        val okHttpClient: OkHttpClient = initOkHttpClient()
        // The base URL is read once, when instance is first used. Calls given a full @Url replace
        // it.
        retrofit = Retrofit.Builder()
            .baseUrl(JaltaviaApp.FrontendApiURL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
    }

    private fun initCommonInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().newBuilder()

            request
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "UTF-8")
            val build = request.build()
            chain.proceed(build)
        }
    }

    private fun initLogInterceptor(): Interceptor {
        return Interceptor { chain: Interceptor.Chain ->
            val request = chain.request()
            val builder = request.newBuilder()
            request.url().host()

            val response = chain.proceed(builder.build())
            "❤️➡️ ${request.url()} ${request.body()}"

            var bodyString: String = ""
            response.body()?.let {
                val source: BufferedSource = it.source()
                // Pulls the whole body into memory. Reading from a clone below leaves the original
                // buffer intact, so Retrofit can still parse the body.
                source.request(Long.MAX_VALUE)
                val buffer: Buffer = source.buffer()

                var charset: Charset = Charset.defaultCharset()
                val contentType: MediaType? = it.contentType()
                contentType?.let {
                    // Uses the charset from Content-Type when present, and the platform default
                    // otherwise.
                    charset = contentType.charset(charset) ?: Charset.defaultCharset()
                }

                bodyString = buffer.clone().readString(charset)
            }

            if (response.code() < 200 || response.code() >= 300) {
                LogTag.ERROR.name
                "❌httpCode: + ${response.code()} +  &&  + ${response.request().url()}"
            }
            LogTag.WEBAPI.name
            "⬅️⬅️ ${response.request().url()} $bodyString"

            response
        }
    }

    /**
     * init OkHttpClient
     */
    private fun initOkHttpClient(): OkHttpClient {
        val dispatcher = Dispatcher()
        // At most 10 calls run at once, and the rest wait in the dispatcher's queue.
        dispatcher.maxRequests = 10
        return OkHttpClient.Builder()
            .addInterceptor(initLogInterceptor())
            .addInterceptor(initCommonInterceptor())
            .dispatcher(dispatcher)
            .retryOnConnectionFailure(false)
            .build()
    }

    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls still build a single
         * client.
         */
        @JvmStatic
        val instance: DomainUrlManager by lazy {
            DomainUrlManager()
        }
    }
}
