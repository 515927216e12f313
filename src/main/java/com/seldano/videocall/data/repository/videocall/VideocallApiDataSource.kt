/*
 * Sends a videocall error report through VideocallService and folds the outcome into a Result.
 * Each method creates the call and runs it with execute(), which blocks the calling thread, so
 * callers must stay off the main thread, as UseCase does with Dispatchers.IO. A 2xx response
 * becomes Success(Unit); a non-2xx status or any Exception thrown while executing becomes Failure.
 */
package com.seldano.videocall.data.repository.videocall

import com.seldano.videocall.Result
import com.seldano.videocall.data.network.service.VideocallService
import com.seldano.videocall.domain.model.VideocallError

import retrofit2.Retrofit

class VideocallApiDataSource(
    private val retrofit: Retrofit
) {

    fun sendProfessionalVideocallError(
        videocallId: Int,
        videocallError: VideocallError
    ): Result<Unit, Exception> {
        val call = retrofit.create(VideocallService::class.java).sendProfessionalVcError(
            videocallId,
            videocallError
        )
        var result: Result<Unit, Exception>
        try {
            val response = call.execute()
            result = when (response.isSuccessful) {
                true -> Result.Success(Unit)
                // A non-2xx status is turned into a bare Exception so it takes the same Failure
                // path; the status code and body are not kept.
                false -> throw Exception()
            }
        } catch (e: Exception) {
            result = Result.Failure(e)
        }
        return result
    }

    fun sendCustomerVideocallError(
        videocallId: Int,
        videocallError: VideocallError
    ): Result<Unit, Exception> {
        val call = retrofit.create(VideocallService::class.java).sendCustomerVcError(
            videocallId,
            videocallError
        )
        var result: Result<Unit, Exception>
        try {
            val response = call.execute()
            result = when (response.isSuccessful) {
                true -> Result.Success(Unit)
                false -> throw Exception()
            }
        } catch (e: Exception) {
            result = Result.Failure(e)
        }
        return result
    }
}
