/*
 * Builds the Retrofit service objects the app uses to reach its back ends, one per API interface.
 * Each property calls retrofit with a base URL from EnvironmentSelector, so the environment chosen
 * when ApiFactory is first touched fixes every URL for the process. Every retrofit call builds its
 * own OkHttpClient with the same pins, timeouts, Moshi converter and an interceptor that turns
 * marker headers declared on interface methods into real credentials read from Repository when
 * each request is sent.
 */
package com.seldano.videocall.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.seldano.videocall.Repository
import com.seldano.videocall.data.DataModule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiFactory {
    val authApi: AuthenticationRestApi = retrofit(EnvironmentSelector.targetToCustomerEnvironment()).create(
        AuthenticationRestApi::class.java)

    val installationApi: InstallationRestApi = retrofit(EnvironmentSelector.targetToCustomerEnvironment()).create(
        InstallationRestApi::class.java)

    val pushTokenApi: PushTokenRestApi = retrofit(EnvironmentSelector.targetToNotificationsEnvironment()).create(
        PushTokenRestApi::class.java)

    /**
     * Internal, so only code in this module can place video-call requests.
     */
    internal val videoCallsApi: VideocallsRestApi = retrofit(EnvironmentSelector.targetToConsultationsEnvironment()).create(
        VideocallsRestApi::class.java)

    /**
     * Each call makes a fresh OkHttpClient, so the four services share no connection pool;
     * interceptors run in the order added, so the credential interceptor rewrites the request
     * before the logging one sees it, and the timeouts are read as milliseconds.
     */
    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder().client(OkHttpClient().newBuilder()
            .certificatePinner(CertificatePinner.Builder()
                    .add("*.partner.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                    .add("*.vendor.example", "sha256/EV9p8vIn3Hymg3bGIgbfRjnrnqGZ0BK4/iXJKtzJNLQ=")
                    .add("*.dev.vendor.example", "sha256/MofnIEjUHZTreFnZIfryhLxHawXP9waciakllcjKgKw=")
                    .add("*.staging.vendor.example", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                    .add("*.vendor.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                    .add("*.dev.vendor.example", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                    .add("*.staging.vendor.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                    .add("*.vendor.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                    .add("*.dev.vendor.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                    .add("*.staging.vendor.example", "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I==")
                    .add("*.dev.vendor.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                    .build())
            .addInterceptor { chain: Interceptor.Chain ->
                val original: Request = chain.request()
                val request: Request.Builder = original.newBuilder()

                // ApiKeyRequired is a marker set by @Headers on interface methods; when
                // Repository.apiKey is null the request is still sent, just without an apiKey
                // header.
                if(original.header("ApiKeyRequired")!= null) {
                    request.apply {
                        Repository.apiKey?.let { this.addHeader("apiKey", it)}
                    }
                }
                // The marker is stripped every time, even when absent, so it never reaches the
                // server.
                request.removeHeader("ApiKeyRequired")
                if(original.header("AuthRequired") != null) {
                    // Built from the stored token type and token, e.g. tokenType "Bearer" and
                    // accessToken "abc" give "Bearer abc".
                    request.addHeader("Authorization", "${Repository.tokenType} ${Repository.accessToken}")
                }
                request.removeHeader("AuthRequired")

                val newRequest: Request = request.build()

                chain.proceed(newRequest)
            }
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            .connectTimeout(DataModule.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(DataModule.READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(DataModule.WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
            .build())
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .add(Date::class.java, customDateAdapter.nullSafe())
                    .build()
            ))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
}
