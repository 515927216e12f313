/*
 * Holds the video-call session state in a single process-wide object, with each value kept in
 * memory and mirrored into SharedPreferencesHelper. Each persisted property's setter stores or
 * clears its keys. Its getter uses the in-memory value when present and otherwise rebuilds it from
 * the stored keys. Two listener lists let other code react when the doctor info or the incoming
 * call changes; the setters notify them synchronously. The repository reference stays null until
 * setUpVideocallRepository has been called with a Context.
 */
package com.seldano.videocall

import android.content.Context
import com.seldano.mdsecure.sharedpref.preference.SharedPreferencesHelper
import com.seldano.videocall.api.ConsultationResponse
import com.seldano.videocall.data.repository.videocall.VideocallDataRepository
import com.seldano.videocall.domain.repository.VideocallRepository
import com.seldano.videocall.fcm.VideocallPush
import com.seldano.videocall.models.Doctor
import java.util.Date

object Repository {

    /**
     * Stays null until setUpVideocallRepository runs, so callers must run setup first or handle
     * null.
     */
    var videocallRepository: VideocallRepository? = null

    /**
     * Each call builds a fresh VideocallDataRepository and replaces any earlier instance.
     */
    fun setUpVideocallRepository(context: Context) {
        videocallRepository = VideocallDataRepository(context)
    }

    interface DoctorInfoListener {
        fun onDoctorInfoUpdated(doctor: Doctor?)
    }
    /**
     * The doctor setter walks this list in insertion order, so a listener added twice is called
     * twice. Adding or removing listeners from inside a callback changes the list while it is
     * being iterated.
     */
    val doctorInfoListeners: MutableList<DoctorInfoListener> = mutableListOf()

    interface IncomingCallListener {
        fun onIncomingCall(call: VideocallPush.Videocall?)
    }
    /**
     * The incomingCall setter walks this list on every assignment, in insertion order.
     */
    val incomingCallListeners: MutableList<IncomingCallListener> = mutableListOf()

    // Falls back to the persisted values when nothing is held in memory
    var consultation: ConsultationResponse.Consultation? = null
        get() {
            if (field == null) {
                // Only the presence of consultation_id decides whether a stored consultation
                // exists; the other keys fall back to their defaults. The rebuilt object is
                // returned but not stored in field, so every read repeats these preference lookups
                // until the setter runs.
                if (SharedPreferencesHelper.contains("consultation_id")) {
                    val id = SharedPreferencesHelper.getInt("consultation_id", 0)
                    val roomId = SharedPreferencesHelper.getString("room_id")
                    val status = SharedPreferencesHelper.getString("consultation_status", "")
                    val professionalHash = SharedPreferencesHelper.getString("consultation_professional_hash")
                    val customerHash = SharedPreferencesHelper.getString("consultation_customer_hash")
                    // A stored -1 marks a missing date. For example, -1 gives assignedAt = null,
                    // and 1000 gives Date(1000). The value is then read a second time with default
                    // 0 to build the Date.
                    val assignedAts = SharedPreferencesHelper.getLong("consultation_assigned_at", -1)
                    val assignedAt = if (assignedAts != -1L) Date(SharedPreferencesHelper.getLong("consultation_assigned_at", 0)) else null
                    val cancelledAts = SharedPreferencesHelper.getLong("consultation_cancelled_at", -1)
                    val cancelledAt = if (cancelledAts != -1L) Date(SharedPreferencesHelper.getLong("consultation_cancelled_at", 0)) else null
                    val finishedAts = SharedPreferencesHelper.getLong("consultation_finished_at", -1)
                    val finishedAt = if (finishedAts != -1L) Date(SharedPreferencesHelper.getLong("consultation_finished_at", 0)) else null
                    // Each read through this branch returns a new Consultation instance, so
                    // callers should not rely on reference identity.
                    return ConsultationResponse.Consultation(id, status, professionalHash, roomId, customerHash, assignedAt, cancelledAt, finishedAt)
                }
            }
            return field
        }
        set(value) {
            // The in-memory value is set first, so later reads skip the preference fallback.
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("consultation_id", value.id)
                SharedPreferencesHelper.put("room_id", value.roomId)
                SharedPreferencesHelper.put("consultation_status", value.status)
                SharedPreferencesHelper.put("consultation_professional_hash", value.professionalHash)
                SharedPreferencesHelper.put("consultation_customer_hash", value.customerHash)
                // A null date is written as -1L, the sentinel that the getter turns back into
                // null.
                SharedPreferencesHelper.put("consultation_assigned_at", value.assignedAt?.time
                        ?: -1L)
                SharedPreferencesHelper.put("consultation_cancelled_at", value.cancelledAt?.time
                        ?: -1L)
                SharedPreferencesHelper.put("consultation_finished_at", value.finishedAt?.time
                        ?: -1L)
            } else {
                // Removing every key, consultation_id included, makes the getter return null until
                // a new consultation is set.
                SharedPreferencesHelper.clear("consultation_id")
                SharedPreferencesHelper.clear("room_id")
                SharedPreferencesHelper.clear("consultation_status")
                SharedPreferencesHelper.clear("consultation_professional_hash")
                SharedPreferencesHelper.clear("consultation_customer_hash")
                SharedPreferencesHelper.clear("consultation_assigned_at")
                SharedPreferencesHelper.clear("consultation_cancelled_at")
                SharedPreferencesHelper.clear("consultation_finished_at")
            }
        }

    var doctor: Doctor? = null
        get() {
            if (field == null) {
                // The doctor counts as present only when doctor_name is stored; speciality falls
                // back to an empty string.
                if (SharedPreferencesHelper.contains("doctor_name")) {
                    val name = SharedPreferencesHelper.getString("doctor_name", "")
                    val speciality = SharedPreferencesHelper.getString("doctor_speciality", "")
                    val avatar = SharedPreferencesHelper.getString("doctor_avatar")
                    return Doctor(name, speciality, avatar)
                }
            }
            return field
        }
        set(value) {
            // The field is assigned before listeners run, so a listener that reads
            // Repository.doctor sees the new value.
            field = value
            // Listeners are only notified while the consultation is in the calling state
            doctorInfoListeners.forEach {
                // The consultation getter is evaluated again for each listener, and it may read
                // preferences each time. If the status is anything other than "calling", including
                // a null consultation, no listener is told.
                if (consultation?.status == "calling") {
                    it.onDoctorInfoUpdated(field)
                }

            }
            // Persisting happens after the notifications, so a listener that runs at that moment
            // finds the old values still in preferences.
            if (value != null) {
                SharedPreferencesHelper.put("doctor_name", value.name)
                SharedPreferencesHelper.put("doctor_speciality", value.speciality)
                SharedPreferencesHelper.put("doctor_avatar", value.avatar)
            } else {
                SharedPreferencesHelper.clear("doctor_name")
                SharedPreferencesHelper.clear("doctor_speciality")
                SharedPreferencesHelper.clear("doctor_avatar")
            }
        }

    var tokenType: String? = null
        get() {
            // Like the other string properties, a stored value is returned without being cached,
            // and a missing key yields null.
            if (field == null) {
                if (SharedPreferencesHelper.contains("token_type")) {
                    return SharedPreferencesHelper.getString("token_type")
                }
            }
            return field
        }
        set(value) {
            // Setting null clears both the memory copy and the stored key, so the getter then
            // returns null.
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("token_type", value)
            } else {
                SharedPreferencesHelper.clear("token_type")
            }
        }

    var clientToken: String? = null
        get() {
            if (field == null) {
                if (SharedPreferencesHelper.contains("client_token")) {
                    return SharedPreferencesHelper.getString("client_token")
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("client_token", value)
            } else {
                SharedPreferencesHelper.clear("client_token")
            }
        }

    var accessToken: String? = null
        get() {
            if (field == null) {
                if (SharedPreferencesHelper.contains("access_token")) {
                    return SharedPreferencesHelper.getString("access_token")
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("access_token", value)
            } else {
                SharedPreferencesHelper.clear("access_token")
            }
        }

    var apiKey: String? = null
        get() {
            if (field == null) {
                if (SharedPreferencesHelper.contains("api_key")) {
                    return SharedPreferencesHelper.getString("api_key")
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("api_key", value)
            } else {
                SharedPreferencesHelper.clear("api_key")
            }
        }

    var installationGuid: String? = null
        get() {
            if (field == null) {
                if (SharedPreferencesHelper.contains("installation_guid")) {
                    return SharedPreferencesHelper.getString("installation_guid")
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("installation_guid", value)
            } else {
                SharedPreferencesHelper.clear("installation_guid")
            }
        }

    /**
     * Only the setter is customised, so the value is written to preferences but never read back
     * here. Each process starts with true until something assigns it.
     */
    var userPermissionGranted: Boolean = true
        set(value) {
            field = value
            SharedPreferencesHelper.put("user_permission_granted", field)
        }

    var currentVideoCallId: String? = null
        get() {
            if (field == null) {
                // The stored id survives process restarts until this property is set to null.
                if (SharedPreferencesHelper.contains("current_videocall_id")) {
                    return SharedPreferencesHelper.getString("current_videocall_id")
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value != null) {
                SharedPreferencesHelper.put("current_videocall_id", value)
            } else {
                SharedPreferencesHelper.clear("current_videocall_id")
            }
        }

    var incomingCall: VideocallPush.Videocall? = null
        set(value) {
            // This value is kept only in memory. Every listener receives each assignment,
            // including null.
            field = value
            incomingCallListeners.forEach {
                it.onIncomingCall(field)
            }
        }
}
