/*
 * Wraps one error payload; this is the type the repository's send methods accept.
 */
package com.seldano.videocall.domain.model

data class VideocallError (
    val data: VideocallErrorData
)
