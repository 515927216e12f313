/*
 * Declares the customer-side video consultation endpoints for Retrofit: requesting a one-to-one or
 * general consultation, reading the current one, cancelling it, and picking up or hanging up a
 * call. Each method returns a Deferred Response, so callers await it and check the status code and
 * body themselves, because Retrofit does not throw on non-2xx replies wrapped this way. Cancelling
 * takes a consultation id, while pick-up and hang-up take a video call id.
 */
package com.seldano.videocall.api

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

internal interface VideocallsRestApi {

    companion object {

        const val REQUEST_1TO1_CALL = "customers/v1/video-consultations-1to1"
        const val REQUEST_CALL = "customers/v1/video-consultations"
        /**
         * A leading slash makes Retrofit resolve the path from the host root, dropping any path in
         * the base URL.
         */
        const val REQUEST_CURRENT_CALL = "/customers/v1/video-consultations/current"
        const val CANCEL_REQUEST_CALL_CUSTOMER = "customers/v1/video-consultations/{videoConsultationId}/cancel"
        const val PICK_UP_CALL = "/customers/v1/video-calls/{videoCallId}/pick-up"
        const val HANG_UP_CALL = "/customers/v1/video-calls/{videoCallId}/hang-up"
    }

    // Customer

    @Headers("AuthRequired: true", "accept: application/json")
    @POST(REQUEST_1TO1_CALL)
    fun request1to1Call(
        @Body consultationBody: OneToOneVcBody
    ): Deferred<Response<requestOneToOneCallResponse>>

    @Headers("AuthRequired: true", "accept: application/json")
    @POST(REQUEST_CALL)
    fun requestCall(
        @Body consultationBody: VcBody
    ): Deferred<Response<ConsultationResponse>>

    @Headers("AuthRequired: true", "accept: application/json")
    @GET(REQUEST_CURRENT_CALL)
    fun getCurrentRequest(
    ): Deferred<Response<CurrentConsultationResponse>>

    @Headers("AuthRequired: true", "accept: application/json")
    @PUT(CANCEL_REQUEST_CALL_CUSTOMER)
    fun cancelRequestCallCustomer(
        @Path(value = "videoConsultationId") callId: Int
    ): Deferred<Response<Void>>

    @Headers("AuthRequired: true", "accept: application/json")
    @POST(PICK_UP_CALL)
    fun pickUpCall(
        @Path("videoCallId") videoCallId: Int
    ): Deferred<Response<Void>>

    @Headers("AuthRequired: true", "accept: application/json")
    @POST(HANG_UP_CALL)
    fun hangUpCall(
            @Path("videoCallId") videoCallId: Int
    ): Deferred<Response<Void>>
}
