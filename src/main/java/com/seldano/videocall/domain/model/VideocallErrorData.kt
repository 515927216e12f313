/*
 * Error details: a scope label, a message, an error name and a numeric code.
 */
package com.seldano.videocall.domain.model

data class VideocallErrorData (
    val scope: String,
    val message: String,
    val name: String,
    val errorCode: Int
)
