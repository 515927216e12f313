/*
 * Declares two Retrofit endpoints that POST a VideocallError, serialized to JSON by the Moshi
 * converter, to the professional or customer error path, with the consultation id substituted for
 * {vc_id}.
 */
package com.seldano.videocall.data.network.service

import com.seldano.videocall.data.network.VC_CUSTOMER_ERROR
import com.seldano.videocall.data.network.VC_PROFESSIONAL_ERROR
import com.seldano.videocall.domain.model.VideocallError

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface VideocallService {
    /**
     * AuthRequired is a marker that DataModule's interceptor removes and replaces with the
     * Authorization header.
     */
    @Headers(
        "AuthRequired: true",
        "accept: application/json"
    )
    @POST(VC_PROFESSIONAL_ERROR)
    fun sendProfessionalVcError(
        @Path(value = "vc_id") videocallId: Int,
        @Body data: VideocallError
    ): Call<Unit>

    @Headers(
        "AuthRequired: true",
        "accept: application/json"
    )
    @POST(VC_CUSTOMER_ERROR)
    fun sendCustomerVcError(
        @Path(value = "vc_id") videocallId: Int,
        @Body data: VideocallError
    ): Call<Unit>
}
