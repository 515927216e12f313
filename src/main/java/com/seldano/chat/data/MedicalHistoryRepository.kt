/*
 * Turns the chat server's JSON answers into medical history entities and sends new entries as JSON
 * bodies. Each public method defers its work into an RxJava Single or Completable. A failure in
 * the client call, or a missing or mistyped JSON field, reaches the subscriber's error path
 * instead of being thrown to the caller. All of them go through request, which throws
 * IllegalStateException when no client instance exists.
 */
package com.seldano.chat.data

import com.seldano.chat.SeldaNoClient
import com.seldano.chat.domain.entities.Medication
import com.seldano.chat.domain.entities.Referral
import com.seldano.chat.domain.entities.ReferralType
import com.seldano.chat.domain.entities.Report
import com.seldano.chat.domain.entities.ReportsResponse
import io.reactivex.Completable
import io.reactivex.Single
import org.json.JSONArray
import org.json.JSONObject

/**
 * Medical history of the authenticated user, read from and written to the chat server. Every
 * call works on the calling thread once subscribed, with the address, api key and session token
 * the chat client holds at that moment.
 */
class MedicalHistoryRepository {

    fun getMedications(): Single<List<Medication>> = Single.fromCallable {
        // Medications come as a bare top-level JSON array, unlike reports, which sit under a
        // "reports" key.
        val array = JSONArray(request("GET", "v1/medical-history/medications", null))
        (0 until array.length()).map { toMedication(array.getJSONObject(it)) }
    }

    fun getMedication(id: Long): Single<Medication> = Single.fromCallable {
        toMedication(JSONObject(request("GET", "v1/medical-history/medications/$id", null)))
    }

    fun addMedication(name: String, posology: String): Completable = Completable.fromAction {
        request("POST", "v1/medical-history/medications",
            JSONObject().put("name", name).put("posology", posology))
    }

    fun addAllergy(name: String): Completable = Completable.fromAction {
        request("POST", "v1/medical-history/allergies", JSONObject().put("name", name))
    }

    fun getReports(): Single<ReportsResponse> = Single.fromCallable {
        val array = JSONObject(request("GET", "v1/medical-history/reports", null)).getJSONArray("reports")
        ReportsResponse((0 until array.length()).map {
            val json = array.getJSONObject(it)
            // Each getString or getLong throws when its key is missing, so one bad report fails
            // the whole Single instead of being skipped.
            Report(json.getLong("id"), json.getString("title"), json.getString("created_at"),
                json.getString("pdf_url"))
        })
    }

    fun getReferrals(): Single<List<Referral>> = Single.fromCallable {
        val array = JSONArray(request("GET", "v1/medical-history/referrals", null))
        (0 until array.length()).map {
            val json = array.getJSONObject(it)
            // A missing professional object gives a null professional. isNull is true both for an
            // absent name and for a JSON null one, so either case gives a Professional with a null
            // name.
            val professional = json.optJSONObject("professional")?.let { professional ->
                Referral.Professional(if (professional.isNull("name")) null else professional.getString("name"))
            }
            // A type the enum does not list becomes null.
            val type = ReferralType.values().firstOrNull { type -> type.name == json.optString("type") }
            // Same rule as the professional's name: an absent or JSON null friendly_name becomes
            // null rather than the text "null".
            val friendlyName = if (json.isNull("friendly_name")) null else json.getString("friendly_name")
            Referral(json.getLong("id"), professional, type, friendlyName, json.getString("created_at"))
        }
    }

    private fun toMedication(json: JSONObject) =
        Medication(json.getLong("id"), json.getString("name"), json.getString("posology"))

    /**
     * Sends one request through the chat client and returns the body.
     */
    private fun request(method: String, path: String, body: JSONObject?): String {
        val client = SeldaNoClient.instance ?: throw IllegalStateException("SeldaNoClient not created")
        // The content type is application/json even when there is no body. A present body is sent
        // as its JSON text in UTF-8 bytes.
        return client.request(method, path, "application/json", body?.toString()?.toByteArray())
    }
}
