/*
 * Declares the login, refresh and logout endpoints, each resolving to the raw Retrofit Response so
 * callers must check the status themselves. Every method sends the ApiKeyRequired marker, so
 * ApiFactory's interceptor adds only the API key, never Authorization.
 */
package com.seldano.videocall.api

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthenticationRestApi {

    @Headers("ApiKeyRequired: true", "accept: application/json")
    @POST("api/v3/auth/login")
    fun login(@Query("user_token")userToken: String, @Query("installation_guid") installationGuid: String): Deferred<Response<AuthenticationSchema>>

    @Headers("ApiKeyRequired: true", "accept: application/json")
    @POST("api/v3/auth/refresh")
    fun refresh(): Deferred<Response<AuthenticationSchema>>

    @Headers("ApiKeyRequired: true", "accept: application/json")
    @POST("api/v3/auth/logout")
    fun logout(): Deferred<Response<Void>>
}
