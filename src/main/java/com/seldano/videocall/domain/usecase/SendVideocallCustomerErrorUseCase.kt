/*
 * Use case that forwards a customer-side videocall error to the repository unchanged.
 */
package com.seldano.videocall.domain.usecase

import com.seldano.videocall.Result
import com.seldano.videocall.domain.UseCase
import com.seldano.videocall.domain.model.VideocallError
import com.seldano.videocall.domain.repository.VideocallRepository

class SendVideocallCustomerErrorUseCase(private val repository: VideocallRepository) :
    UseCase<Unit, SendVideocallCustomerErrorUseCase.Parameters>() {

    /**
     * Unpacks the parameters and returns the repository's Result directly, without mapping or
     * handling it here.
     */
    override fun run(params: Parameters): Result<Unit, Exception> {
        return repository.sendCustomerError(params.videoconsultationId, params.videocallError)
    }

    data class Parameters (val videoconsultationId: Int, val videocallError: VideocallError)
}
