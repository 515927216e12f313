/*
 * Builds the shared Retrofit client for the video-consultation API and publishes it in the
 * companion's videocallRetrofit whenever a DataModule is constructed. The OkHttp client under it
 * pins server certificates and turns the AuthRequired marker header into an Authorization header
 * built from Repository's token. It logs full traffic only in DEV build mode and applies fixed
 * timeouts. Retrofit then adds the environment's base URL and a Moshi JSON converter.
 */
package com.seldano.videocall.data

import android.content.Context

import com.seldano.videocall.Repository
import com.seldano.videocall.api.EnvironmentSelector
import com.seldano.videocall.api.VideoCallBuildMode
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class DataModule(val context: Context) {

    /**
     * Constructing a DataModule is what sets the static videocallRetrofit; each new instance
     * replaces the previous one.
     */
    init {
        videocallRetrofit = createVideocallRetrofitInstance(context)
    }

    private fun createVideocallRetrofitInstance(context: Context): Retrofit {
        val client = createOkHttpInstance(context)
        // The base URL is read from EnvironmentSelector once here, so an environment switch only
        // takes effect after a new DataModule is built. KotlinJsonAdapterFactory lets Moshi
        // serialize Kotlin classes such as VideocallError by reflection.
        val retrofit = Retrofit.Builder().client(client)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .baseUrl(EnvironmentSelector.targetToConsultationsEnvironment())
            .build()
        return retrofit
    }

    private fun createOkHttpInstance(context: Context): OkHttpClient {
        // A TLS connection to a host matching a pattern succeeds only if its certificate chain
        // contains one of that pattern's pins; several entries for one pattern are all accepted. A
        // leading *. covers exactly one label, so api.dev.clinic-service.example is checked only
        // against the dev pins, and hosts matching no pattern are not pinned.
        val builderNew = OkHttpClient().newBuilder()
            .certificatePinner(
                CertificatePinner.Builder()
                    .add(
                        "*.healthplan.example",
                        "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng="
                    )
                    .add(
                        "*.clinic-service.example",
                        "sha256/EV9p8vIn3Hymg3bGIgbfRjnrnqGZ0BK4/iXJKtzJNLQ="
                    )
                    .add(
                        "*.dev.clinic-service.example",
                        "sha256/MofnIEjUHZTreFnZIfryhLxHawXP9waciakllcjKgKw="
                    )
                    .add(
                        "*.staging.clinic-service.example",
                        "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA="
                    )
                    //BackUp Certificates
                    .add(
                        "*.clinic-service.example",
                        "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng="
                    )
                    .add(
                        "*.dev.clinic-service.example",
                        "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA="
                    )
                    .add(
                        "*.staging.clinic-service.example",
                        "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
                    )
                    .add(
                        "*.clinic-service.example",
                        "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
                    )
                    .add(
                        "*.dev.clinic-service.example",
                        "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
                    )
                    .add(
                        "*.staging.clinic-service.example",
                        "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=="
                    )
                    .add(
                        "*.dev.clinic-service.example",
                        "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
                    )
                    .build()
            )
            // Requests marked with the AuthRequired header get the session's Authorization header
            .addInterceptor {
                val request = it.request()
                val newRequest = request.newBuilder()
                if (request.header("AuthRequired") != null) {
                    // The token is read from Repository as each request is sent, so a refreshed
                    // token applies to later requests without rebuilding the client.
                    newRequest.addHeader("Authorization", "${Repository.tokenType} ${Repository.accessToken}")
                }
                // The marker is always stripped so it is not sent; only its presence, not its
                // value, decides whether Authorization is added.
                newRequest.removeHeader("AuthRequired")
                it.proceed(newRequest.build())
            }
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // BODY logs headers and bodies of each request and response; any other build mode disables
        // logging.
        httpLoggingInterceptor.level =
            if (EnvironmentSelector.getVideoCallTargetEnvironment() == VideoCallBuildMode.DEV)
                HttpLoggingInterceptor.Level.BODY
            else
                HttpLoggingInterceptor.Level.NONE
        // Added after the auth interceptor, so logging records the rewritten request. Timeouts are
        // in milliseconds: 30 s connect, 20 s read, 30 s write.
        return builderNew.addInterceptor(httpLoggingInterceptor)
            .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
    }

    companion object {
        const val CONNECTION_TIMEOUT = 30000L
        const val READ_TIMEOUT = 20000L
        const val WRITE_TIMEOUT = 30000L

        /**
         * Reading this before any DataModule exists throws UninitializedPropertyAccessException.
         */
        lateinit var videocallRetrofit: Retrofit
    }
}
