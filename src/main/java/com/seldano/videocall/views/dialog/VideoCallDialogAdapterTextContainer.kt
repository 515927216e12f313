/*
 * Carries the message and button texts for the pre-launch dialog; every field is nullable and
 * defaults to an empty string.
 */
package com.seldano.videocall.views.dialog

data class VideoCallDialogAdapterTextContainer(
    val message: String? = "",
    val acceptText: String? = "",
    val acceptSuccessText: String? = "",
    val neutralText: String? = "",
    val neutralSuccessText: String? = "",
    val cancelText: String? = "",
    val cancelSuccessText: String? = ""
)
