package com.seldano.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.seldano.chat.activities.medicalhistory.MedicalHistoryActivity
import com.seldano.chat.data.Repository
import com.seldano.mdsecure.sharedpref.OnResetDataListener
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Entry point of the chat module, created once by the embedding app with its API key. Listeners
 * are called on the main thread.
 */
class SeldaNoClient(context: Context, val apiKey: String) {

    val baseUrl: String = context.getString(R.string.seldano_chat_server_url)

    // Non-null once authenticated
    var sessionToken: String? = null

    // Asked for a passive rating after enough messages from some professionals; none by default
    var ratingRequestListener: RatingRequestListener? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingCallbacks = ArrayList<() -> Unit>()

    init {
        Repository.instance = Repository(context.applicationContext)
        instance = this
    }

    interface AuthenticationListener {
        fun onAuthenticated()

        fun onAuthenticationError(throwable: Throwable)
    }

    interface RatingRequestListener {
        fun onPassiveRatingRequest()
    }

    /**
     * Exchanges the user's token for a session; callbacks waiting in whenAuthenticated run after
     * the listener.
     */
    fun authenticate(userToken: String, listener: AuthenticationListener) {
        thread {
            try {
                val body = JSONObject().put("user_token", userToken).toString().toByteArray()
                val response = JSONObject(request("POST", "v1/auth", "application/json", body))
                val token = response.getString("session_token")
                mainHandler.post {
                    sessionToken = token
                    listener.onAuthenticated()
                    val callbacks = ArrayList(pendingCallbacks)
                    pendingCallbacks.clear()
                    callbacks.forEach { it() }
                }
            } catch (e: Exception) {
                mainHandler.post { listener.onAuthenticationError(e) }
            }
        }
    }

    /**
     * The session and the chat's stored data are cleared at once; the listener learns whether the
     * server closed the session too.
     */
    fun deauthenticate(listener: OnResetDataListener) {
        val token = sessionToken
        sessionToken = null
        Repository.instance?.clear()
        thread {
            try {
                if (token != null) {
                    request("DELETE", "v1/auth", null, null, token)
                }
                mainHandler.post { listener.dataResetSuccessFul() }
            } catch (e: Exception) {
                mainHandler.post { listener.dataResetError(e) }
            }
        }
    }

    /**
     * Runs the callback now if authenticated, otherwise right after the next successful
     * authentication. Call it on the main thread.
     */
    fun whenAuthenticated(callback: () -> Unit) {
        if (sessionToken != null) {
            callback()
        } else {
            pendingCallbacks.add(callback)
        }
    }

    fun openMedicalHistory(activity: Activity) {
        activity.startActivity(Intent(activity, MedicalHistoryActivity::class.java))
    }

    /**
     * Sends one request to the chat server off the main thread and returns the body; a status
     * other than 2xx is an IOException.
     */
    internal fun request(
        method: String, path: String, contentType: String?, body: ByteArray?,
        token: String? = sessionToken
    ): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("apiKey", apiKey)
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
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

    companion object {
        var instance: SeldaNoClient? = null
            private set
    }
}
