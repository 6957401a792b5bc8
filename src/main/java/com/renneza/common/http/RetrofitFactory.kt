/*
 * Builds one shared OkHttpClient with a 500 MiB response cache in the app cache directory and
 * 30-second timeouts, and creates Retrofit instances on it with Gson conversion. Each request
 * passes through HeaderIntercept, which adds the stored token, then AddCacheInterceptor, which
 * forces cache use when offline and rewrites the response Cache-Control, then a logging
 * interceptor set to log nothing. Set gson before calling createRetrofit if a custom one is
 * wanted.
 */
package com.renneza.common.http

import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.renneza.common.app.BaseApp
import com.renneza.common.utils.SPUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * retrofit 配置，单例
 * 调用 RetrofitFactory.createRetrofit(baseUrl)
 */
object RetrofitFactory {

    /**
     * Read only inside createRetrofit, so changing it later does not affect Retrofit instances
     * already built.
     */
    var gson: Gson? = null
    const val SP_KEY_TOKEN = "token"
    const val HEADER_FRONT_TOKEN = "front-token"
    const val HEADER_AUTHENTICATION = "authentication"

    /**
     * Built once, on the first access to the object; BaseApp.app must already exist, because the
     * cache directory comes from it.
     */
    val okHttpClient: OkHttpClient = createOkHttpClient()

    private fun createOkHttpClient(): OkHttpClient {
        val cacheDirectory = File(BaseApp.app.cacheDir, "responses")
        // 500 * 1024 * 1024 = 524,288,000 bytes, written as a Long because Cache takes a Long
        // size.
        val cacheSize = 500 * 1024 * 1024L
        val cache = Cache(cacheDirectory, cacheSize)
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        return OkHttpClient.Builder()
                .apply {
                    readTimeout(30, TimeUnit.SECONDS)
                    writeTimeout(30, TimeUnit.SECONDS)
                    connectTimeout(30, TimeUnit.SECONDS)
                }
                .apply {
                    // Application interceptors run in the order they are added, so logging sees
                    // the request after the token header and any offline cache-control are
                    // applied.
                    addInterceptor(HeaderIntercept())
                    addInterceptor(AddCacheInterceptor())
                    cache(cache)
                    addInterceptor(loggingInterceptor)
                }
                .build()
    }

    /**
     * Each call builds a new Retrofit on the shared client; Retrofit rejects a malformed baseUrl
     * or one whose path does not end in "/".
     */
    fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(if (gson == null) GsonConverterFactory.create() else GsonConverterFactory.create(gson!!))
                .build()
    }

    /**
     * 缓存数据
     */
    private class AddCacheInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // max-age 0 with max-stale 365 days lets an offline request accept a cached response
            // up to a year past its freshness.
            val offlineCacheControl = CacheControl.Builder()
                    .maxAge(0, TimeUnit.SECONDS)
                    .maxStale(365, TimeUnit.DAYS)
                    .build()

            // When offline, the request is rewritten so the cache can answer with stale data
            // instead of going to the network.
            var request = chain.request()
            // 网络不可用
            if (!NetworkUtils.isConnected()) {
                // 设置无网络数据缓存
                request = request.newBuilder()
                        .cacheControl(offlineCacheControl)
                        .build()
            }

            // Connectivity is checked again after proceed, so the branch follows the state at
            // response time, which may differ from the check above.
            val originalResponse = chain.proceed(request)
            // 有网络，设置数据缓存
            if (NetworkUtils.isConnected()) {
                // 将拦截下来的响应修改后返回。
                val maxAge = 0
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public ,max-age=$maxAge")
                        .build()
            }

            // 28 天
            val maxStale = 60 * 60 * 24 * 28
            // 无网络，以 maxStale 为截至时间，创建完整缓存
            return originalResponse.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, only-if-cached, max-stale=$maxStale")
                    .build()
        }
    }

    /**
     * 添加头信息
     */
    private class HeaderIntercept : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Sends front-token from the saved token, or an empty string when SPUtils returns
            // null; addHeader appends, so any front-token already on the request is kept as well.
            val request = chain.request().newBuilder()
                    .addHeader(HEADER_FRONT_TOKEN, SPUtils.getString(SP_KEY_TOKEN) ?: "")
            return chain.proceed(request.build())
        }
    }
}
