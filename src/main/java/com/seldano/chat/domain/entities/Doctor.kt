package com.seldano.chat.domain.entities

import java.io.Serializable

/**
 * A professional as the chat server lists it, with the user's room and unread count.
 */
data class Doctor(
    val id: Long,
    val hash: String,
    val name: String,
    var status: String?,
    val app_role: AppRole?,
    val video: Boolean,
    val phone: Boolean,
    var room_id: Int?,
    val unread: Long
) : Serializable

data class AppRole(val id: Int) : Serializable
