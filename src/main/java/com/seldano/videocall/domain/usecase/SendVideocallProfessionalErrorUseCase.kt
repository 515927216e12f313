/*
 * Professional-side counterpart of the customer use case, which calls sendProfessionalError
 * instead.
 */
package com.seldano.videocall.domain.usecase

import com.seldano.videocall.Result
import com.seldano.videocall.domain.UseCase
import com.seldano.videocall.domain.model.VideocallError
import com.seldano.videocall.domain.repository.VideocallRepository

class SendVideocallProfessionalErrorUseCase(private val repository: VideocallRepository) :
    UseCase<Unit, SendVideocallProfessionalErrorUseCase.Parameters>() {

    /**
     * Passes the id and the error straight through, and returns the repository's Result without
     * any further handling here.
     */
    override fun run(params: Parameters): Result<Unit, Exception> {
        return repository.sendProfessionalError(params.videoconsultationId, params.videocallError)
    }

    data class Parameters (val videoconsultationId: Int, val videocallError: VideocallError)
}
