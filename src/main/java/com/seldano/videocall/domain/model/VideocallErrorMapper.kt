/*
 * Converts an OpenTok SDK error into the app's videocall error model and decides whether it should
 * be reported. The scope label comes from the error domain, while the name and the number both
 * come from the SDK's error code.
 */
package com.seldano.videocall.domain.model

import com.opentok.android.OpentokError

fun OpentokError.mapToVideocallError(): VideocallError {
    val videocallErrorData = VideocallErrorData(
        scope = this.errorDomain.mapToVideocallScope(),
        message = this.message,
        name = this.errorCode.name,
        errorCode = this.errorCode.errorCode
    )
    return VideocallError(videocallErrorData)
}

/**
 * An exhaustive when over the domain enum, so any new domain value stops this from compiling until
 * it is mapped.
 */
fun OpentokError.Domain.mapToVideocallScope(): String {
    return when(this) {
        OpentokError.Domain.SessionErrorDomain -> "session"
        OpentokError.Domain.PublisherErrorDomain -> "publisher"
        OpentokError.Domain.SubscriberErrorDomain -> "subscriber"
    }
}

/**
 * Returns false only for SessionDisconnected, so every other code is reported.
 */
fun OpentokError.shouldSendError() : Boolean {
    return !listOf(OpentokError.ErrorCode.SessionDisconnected).contains(this.errorCode)
}
