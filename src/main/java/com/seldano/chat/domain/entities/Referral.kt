package com.seldano.chat.domain.entities

/**
 * A referral the professional made for the user. type is null when the server sends a type
 * that ReferralType does not list.
 */
data class Referral(
    val id: Long,
    val professional: Professional?,
    val type: ReferralType?,
    val friendlyName: String?,
    val createdAt: String
) {
    data class Professional(
        val name: String?
    )
}
