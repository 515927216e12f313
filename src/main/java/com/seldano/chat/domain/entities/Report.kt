package com.seldano.chat.domain.entities

/**
 * A report of the user's medical history; pdf_url is where the server serves its document.
 */
data class Report(
    val id: Long,
    val title: String,
    val createdAt: String,
    val pdf_url: String
)
