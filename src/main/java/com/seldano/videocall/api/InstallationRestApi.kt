/*
 * Retrofit endpoints for fetching configuration and registering an installation. Each returns a
 * Deferred wrapping a Response, so callers await it in a coroutine and check the status and body
 * themselves. Both requests send an ApiKeyRequired header and ask for JSON.
 */
package com.seldano.videocall.api

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface InstallationRestApi {

    @Headers("ApiKeyRequired: true", "accept: application/json")
    @GET("api/v3/config")
    fun getConfiguration(): Deferred<Response<Configuration>>

    /**
     * Each installation field is sent as a query parameter, not a body. All nine are non-null
     * Strings, so callers must supply a value even where Installation allows null.
     */
    @Headers("ApiKeyRequired: true", "accept: application/json")
    @POST("api/v3/installations")
    fun setInstallation(
        @Query("installation_guid")
        installationGuid: String,
        @Query("os_version")
        osVersion: String,
        @Query("os_name")
        osName: String,
        @Query("app_version")
        appVersion: String,
        @Query("country_code")
        countryCode: String,
        @Query("language_code")
        languageCode: String,
        @Query("device_id")
        deviceId: String,
        @Query("device_model")
        deviceModel: String,
        @Query("referrer")
        referrer: String,
    ): Deferred<Response<Installation>>
}
