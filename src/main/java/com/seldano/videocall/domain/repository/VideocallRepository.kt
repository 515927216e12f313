/*
 * Contract for reporting a videocall error against a videoconsultation id, with separate calls for
 * the customer and professional sides.
 */
package com.seldano.videocall.domain.repository

import com.seldano.videocall.Result
import com.seldano.videocall.domain.model.VideocallError

interface VideocallRepository {
    fun sendCustomerError(videoconsultationId: Int, videocallErrorInfo: VideocallError): Result<Unit, Exception>
    fun sendProfessionalError(videoconsultationId: Int, videocallErrorInfo: VideocallError): Result<Unit, Exception>
}
