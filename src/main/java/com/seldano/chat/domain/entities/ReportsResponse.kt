package com.seldano.chat.domain.entities

/**
 * The server's answer to the report list; the list comes first so it can be destructured.
 */
data class ReportsResponse(
    val reports: List<Report>
)
