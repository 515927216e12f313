package com.seldano.chat.domain.entitesextensions

import com.seldano.chat.domain.entities.Doctor

object DoctorUtils {

    // Null until the server names the user's room with this doctor
    fun getRoomId(doctor: Doctor): Int? = doctor.room_id

    fun setRoomId(doctor: Doctor, roomId: Int) {
        doctor.room_id = roomId
    }
}
