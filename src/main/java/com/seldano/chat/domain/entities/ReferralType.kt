package com.seldano.chat.domain.entities

/**
 * Referral types as the server names them.
 */
enum class ReferralType {
    interconsultation,
    diagnostic_procedures,
    therapeutic_procedures,
    undefined
}
