package com.seldano.chat.domain.entities

/**
 * A medication of the user's medical history; the id is the one the chat server gave it.
 */
data class Medication(
    val id: Long,
    val name: String,
    val posology: String
)
