/*
 * Builds the one Retrofit client that the library's API services come from. Each request passes
 * the logging interceptor first and then the header interceptor. Gson parses the bodies, RxJava2
 * turns calls into Observables, and create turns a service interface into a working
 * implementation.
 */
package com.jaltavia.library.network.api

import com.jaltavia.library.JaltaviaLibrary
import com.jaltavia.library.common.state.LogTag
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Single shared instance, built on first access to `instance`, with JaltaviaLibrary.FrontendApiURL
 * as its base URL (read once, so JaltaviaLibrary.init must run first).
 */
class LibraryRetrofitFactory private constructor() {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first accesses still build a single
     * instance.
     */
    companion object {
        @JvmStatic
        val instance: LibraryRetrofitFactory by lazy { LibraryRetrofitFactory() }
    }

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(JaltaviaLibrary.FrontendApiURL.let { if (it.endsWith("/")) it else "$it/" })
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(initOkHttpClient()).build()

    /**
     * Interceptors run in the order they are added, so the logger wraps the header step and logs
     * the request as actually sent.
     */
    private fun initOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(initLogInterceptor())
            .addInterceptor(initCommonInterceptor())
            .build()
    }

    /**
     * The user agent is the system's with the app's own mark appended (CustomAgent starts with a space).
     */
    private fun initCommonInterceptor(): Interceptor {
        // header replaces any existing User-Agent, while addHeader appends a charset header even
        // if one is present. When http.agent is unset, the agent is CustomAgent alone.
        return Interceptor { chain ->
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .addHeader("charset", "UTF-8")
                    .header("User-Agent", (System.getProperty("http.agent") ?: "") + JaltaviaLibrary.CustomAgent)
                    .build()
            )
        }
    }

    private fun initLogInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // Codes 200 to 299 log at debug under WEBAPI; any other code, such as 404, logs as an
            // error under ERROR.
            if (response.isSuccessful) {
                Timber.tag(LogTag.WEBAPI.name).d("⬅️ ${response.code} ${response.request.url}")
            } else {
                Timber.tag(LogTag.ERROR.name).e("❌httpCode: ${response.code} ${response.request.url}")
            }
            // The response is passed on untouched; only its code and URL were read, so the body is
            // still unconsumed for Retrofit.
            response
        }
    }

    /**
     * Retrofit builds a new proxy on each call, as in create(LibraryApiService::class.java), so
     * callers may keep the result.
     */
    fun <T> create(clazz: Class<T>): T = retrofit.create(clazz)
}
