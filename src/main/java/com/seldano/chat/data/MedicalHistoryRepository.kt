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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Medical history of the authenticated user, read from and written to the chat server. Every
 * call works on the calling thread once subscribed, with the address, api key and session token
 * the chat client holds at that moment.
 */
class MedicalHistoryRepository {

    fun getMedications(): Single<List<Medication>> = Single.fromCallable {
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
            Report(json.getLong("id"), json.getString("title"), json.getString("created_at"),
                json.getString("pdf_url"))
        })
    }

    fun getReferrals(): Single<List<Referral>> = Single.fromCallable {
        val array = JSONArray(request("GET", "v1/medical-history/referrals", null))
        (0 until array.length()).map {
            val json = array.getJSONObject(it)
            val professional = json.optJSONObject("professional")?.let { professional ->
                Referral.Professional(if (professional.isNull("name")) null else professional.getString("name"))
            }
            // A type the enum does not list becomes null.
            val type = ReferralType.values().firstOrNull { type -> type.name == json.optString("type") }
            val friendlyName = if (json.isNull("friendly_name")) null else json.getString("friendly_name")
            Referral(json.getLong("id"), professional, type, friendlyName, json.getString("created_at"))
        }
    }

    private fun toMedication(json: JSONObject) =
        Medication(json.getLong("id"), json.getString("name"), json.getString("posology"))

    /**
     * Sends one request and returns the body; any status other than 2xx is an IOException.
     */
    private fun request(method: String, path: String, body: JSONObject?): String {
        val client = SeldaNoClient.instance ?: throw IllegalStateException("SeldaNoClient not created")
        val connection = URL(client.baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("apiKey", client.apiKey)
            connection.setRequestProperty("Authorization", "Bearer ${client.sessionToken}")
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("$method $path answered $status")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
