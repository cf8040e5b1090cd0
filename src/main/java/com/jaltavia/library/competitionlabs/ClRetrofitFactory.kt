/*
 * Builds one shared Retrofit instance whose services return RxJava2 types and parse JSON with
 * Gson, using ClApiRepository.clWorkspaceUrl as the base URL. Requests pass through two OkHttp
 * application interceptors in the order they are added. The logging one calls proceed first, which
 * hands the request to the header interceptor and then to the network, so the log shows the
 * caller's request and the final response. The response body is buffered and copied before
 * logging, so it stays readable for the converter.
 */
package com.jaltavia.library.competitionlabs

import com.jaltavia.library.common.state.LogTag
import com.jaltavia.library.common.utils.SPreference
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.nio.charset.Charset

class ClRetrofitFactory private constructor() {

    companion object {
        @JvmStatic
        val instance: ClRetrofitFactory by lazy {
            ClRetrofitFactory()
        }
    }

    /**
     * The base URL is read once, when the instance is built, and this one client serves every
     * service made through create.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ClApiRepository.clWorkspaceUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(initOkHttpClient()).build()

    /**
     * OkHttp will not retry a failed connection, so connection errors reach the caller directly.
     */
    private fun initOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(initLogInterceptor())
            .addInterceptor(initCommonInterceptor())
            .retryOnConnectionFailure(false)
            .build()
    }

    private fun parseCookie(cookies: List<String>): String {
        if (cookies.isEmpty()) return ""
        val sbCookie = StringBuilder()
        for (cookie in cookies) sbCookie.append(cookie).append(";")
        if (sbCookie.isEmpty()) return ""
        sbCookie.deleteCharAt(sbCookie.length - 1)
        return sbCookie.toString()
    }

    private fun saveCookie(url: String?, cookies: String) {
        url?:return
        // Stored in shared preferences under the "cookie" key
        var resutl: String by SPreference("cookie", cookies)
        resutl = cookies
    }

    /**
     * addHeader appends rather than replaces, so a request that already sets Content-Type carries
     * that header twice.
     */
    private fun initCommonInterceptor(): Interceptor {
        return Interceptor { chain ->
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("charset", "UTF-8")
                    .build()
            )
        }
    }

    private fun initCookieIntercept(): Interceptor {
        return Interceptor { chain ->
            val oldRequest = chain.request()
            val response = chain.proceed(oldRequest)
            val urlString = oldRequest.url.toString()
            val domain: String? = oldRequest.url.host
            if (urlString.contains("user/login") || urlString.contains("user/register")) {
                val cookies = response.headers("set-cookie")
                if (cookies != null) {
                    saveCookie(domain, parseCookie(cookies))
                }
            }
            response
        }
    }

    private fun initLogInterceptor(): Interceptor {
        return Interceptor { chain ->
            val original = chain.request()
            val builder = original.newBuilder()
            val domain: String? = original.url.host
            val newRequest = chain.proceed(builder.build())
            // original request log capture
            Timber.d("❤️➡️ ${original.url} ${original.body}")

            val resultBody = newRequest.body
            var resultString = ""
            if (resultBody != null) {
                val source = resultBody.source()
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer
                var charset = Charset.defaultCharset()
                val contentType = resultBody.contentType()
                charset = contentType?.charset(charset) ?: charset
                // Reading a clone leaves the source buffer unread for the converter. A
                // Content-Type of "application/json; charset=utf-8" decodes as UTF-8; without a
                // charset the platform default is used.
                resultString = buffer.clone().readString(charset)
            }

            // response error log capture
            if (newRequest.code < 200 || newRequest.code >= 300) {
                // Any status outside 200..299, such as 304 or 500, is logged as an error, and the
                // response is still returned unchanged.
                Timber.tag(LogTag.ERROR.name)
                    .e("❌httpCode: + ${newRequest.code} +  &&  + ${newRequest.request.url}")
            }

            // Only the first matching branch logs. A GET URL containing "/self" goes to SelfAPI
            // even if it also contains "/game/", while a POST to that URL falls through to the
            // later checks.
            if (newRequest.request.url.toString().contains("/self") && newRequest.request.method == "GET") {
                Timber.tag(LogTag.SelfAPI.name)
                    .d("⬅️⬅️ ${newRequest.request.url} $resultString")
            } else if (newRequest.request.url.toString().contains("/payment/v2")) {
                Timber.tag(LogTag.PAYMENT.name)
                    .d("⬅️⬅️ ${newRequest.request.url} $resultString")
            } else if (newRequest.request.url.toString().contains("/game/")) {
                Timber.tag(LogTag.GameAPI.name)
                    .d("⬅️⬅️ ${newRequest.request.url} $resultString")
            } else {
                Timber.tag(LogTag.WEBAPI.name)
                    .d("⬅️⬅️ ${newRequest.request.url} $resultString")
            }
            newRequest
        }
    }

    /**
     * Returns a Retrofit proxy for the given service interface, backed by the shared client.
     */
    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }
}
