/*
 * Implements VideocallRepository by handing each error report to a VideocallApiDataSource and
 * returning its Result unchanged, choosing the professional or customer endpoint by method.
 */
package com.seldano.videocall.data.repository.videocall

import android.content.Context

import com.seldano.videocall.Result
import com.seldano.videocall.data.DataModule
import com.seldano.videocall.domain.model.VideocallError
import com.seldano.videocall.domain.repository.VideocallRepository

class VideocallDataRepository(val context: Context) : VideocallRepository {

    var videocallApiDataSource: VideocallApiDataSource

    init {
        // Builds the shared Retrofit instance used below
        DataModule(context)
        // This must follow the DataModule construction, because the lateinit videocallRetrofit is
        // unset until then. Each new repository rebuilds and replaces the shared instance.
        videocallApiDataSource = VideocallApiDataSource(DataModule.videocallRetrofit)
    }

    override fun sendProfessionalError(
        videoconsultationId: Int,
        videocallErrorInfo: VideocallError
    ): Result<Unit, Exception> {
        return videocallApiDataSource.sendProfessionalVideocallError(videoconsultationId, videocallErrorInfo)
    }

    override fun sendCustomerError(
        videoconsultationId: Int,
        videocallErrorInfo: VideocallError
    ): Result<Unit, Exception> {
        return videocallApiDataSource.sendCustomerVideocallError(videoconsultationId, videocallErrorInfo)
    }
}
