package com.seldano.videocall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import com.seldano.mdsecure.sharedpref.preference.SharedPreferencesHelper
import com.seldano.videocall.api.ApiFactory
import com.seldano.videocall.api.ConsultationResponse
import com.seldano.videocall.api.EnvironmentSelector
import com.seldano.videocall.api.VcBody
import com.seldano.videocall.api.VideoCallBuildMode
import com.seldano.videocall.fcm.FCMHandler
import com.seldano.videocall.fcm.VideocallPush
import com.seldano.videocall.locale.LocaleHelper
import com.seldano.videocall.models.Doctor
import com.seldano.videocall.presentation.PrecallActivity
import com.seldano.videocall.utils.VideocallProviderCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID

/**
 * Entry point of the video-call module for the host app: set up once, then log in, open a call
 * and cancel it. Every listener is called on the main thread.
 */
object VideoCallClient {

    interface LoginResponseListener {
        fun onLoginSuccess()
        fun onLoginFailure(message: String?)
    }

    interface RequestCallResponseListener {
        fun onRequestCallSuccess(roomId: String?, hash: String?)
        fun onRequestCallFailure(message: String?)
    }

    interface CancelCallResponseListener {
        fun onCancelCallSuccess()
        fun onCancelCallFailure(message: String?)
    }

    /**
     * The application context, set by setUp.
     */
    lateinit var context: Context

    /**
     * Brought to front when a call screen that is the task root is left with Back.
     */
    var returnIntent: Intent? = null

    /**
     * Written by the call screens as they come and go.
     */
    var preCallActivityForeground: Boolean = false

    fun isPreCallActivityForeground(): Boolean = preCallActivityForeground

    /**
     * Must run before any other member, once the host app knows its API key. The module's
     * services are all reached at the mediquovc_server_url setting.
     */
    fun setUp(context: Context, apiKey: String) {
        this.context = context.applicationContext
        SharedPreferencesHelper.init(context)
        Repository.apiKey = apiKey
        EnvironmentSelector.setTarget(VideoCallBuildMode.PROD)
        EnvironmentSelector.serverUrl = context.getString(R.string.mediquovc_server_url)
        VideocallProviderCredentials.setTarget(VideoCallBuildMode.PROD)
        Repository.setUpVideocallRepository(context)
        FCMHandler.start(context)
    }

    fun handlePush(remoteMessage: RemoteMessage?, context: Context) {
        FCMHandler.handlePush(remoteMessage, context)
    }

    /**
     * Registers this installation first when none is kept, then logs the user in with it and keeps
     * the user token, the session tokens and the video-call permission.
     */
    fun login(clientToken: String, listener: LoginResponseListener) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val installationGuid = Repository.installationGuid ?: registerInstallation()
                val response = ApiFactory.authApi.login(clientToken, installationGuid).await()
                val authentication = response.body()
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && authentication != null) {
                        Repository.clientToken = clientToken
                        Repository.tokenType = authentication.tokenType
                        Repository.accessToken = authentication.accessToken
                        Repository.userPermissionGranted = authentication.profileData.features.videoCallPermission
                        listener.onLoginSuccess()
                    } else {
                        listener.onLoginFailure(response.message())
                    }
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) { listener.onLoginFailure(t.message) }
            }
        }
    }

    private suspend fun registerInstallation(): String {
        val response = ApiFactory.installationApi.setInstallation(
            UUID.randomUUID().toString(),
            Build.VERSION.RELEASE ?: "",
            "android",
            BuildConfig.VC_VERSION_NAME,
            Locale.getDefault().country,
            LocaleHelper.getLanguage(context),
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            Build.MODEL ?: "",
            ""
        ).await()
        val installation = response.body() ?: throw Exception(response.message())
        Repository.installationGuid = installation.installationGuid
        return installation.installationGuid
    }

    /**
     * Takes up the user's current consultation when there is one, else requests a new one, and
     * shows the pre-call screen for it.
     */
    fun performOpenCall(listener: RequestCallResponseListener) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentResponse = ApiFactory.videoCallsApi.getCurrentRequest().await()
                if (!currentResponse.isSuccessful) throw Exception(currentResponse.message())
                val current = currentResponse.body()?.data
                val consultation: ConsultationResponse.Consultation = if (current != null) {
                    current.videoConsultation
                } else {
                    val requestResponse = ApiFactory.videoCallsApi.requestCall(VcBody(version = BuildConfig.VC_VERSION_NAME)).await()
                    requestResponse.body()?.data ?: throw Exception(requestResponse.message())
                }
                withContext(Dispatchers.Main) {
                    // The consultation goes first: the doctor's listeners look at its status.
                    Repository.consultation = consultation
                    current?.professional?.let {
                        Repository.doctor = Doctor(it.name, it.description ?: "", it.avatar)
                    }
                    current?.tokbox?.let {
                        Repository.incomingCall = VideocallPush.Videocall(it.tokenId, it.sessionId, it.callId)
                    }
                    val intent = Intent(context, PrecallActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (consultation.status == "calling" && current?.tokbox != null) {
                            putExtra("EXTRA_PROFESSIONAL_ASSIGNED", true)
                        }
                    }
                    context.startActivity(intent)
                    listener.onRequestCallSuccess(consultation.roomId, consultation.professionalHash)
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) { listener.onRequestCallFailure(t.message) }
            }
        }
    }

    /**
     * Cancels the kept consultation; on success it and its doctor are forgotten.
     */
    fun cancelRequestCallCustomer(listener: CancelCallResponseListener) {
        val consultationId = Repository.consultation?.id
        if (consultationId == null) {
            listener.onCancelCallFailure("No consultation to cancel")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiFactory.videoCallsApi.cancelRequestCallCustomer(consultationId).await()
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        Repository.consultation = null
                        Repository.doctor = null
                        listener.onCancelCallSuccess()
                    } else {
                        listener.onCancelCallFailure(response.message())
                    }
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) { listener.onCancelCallFailure(t.message) }
            }
        }
    }
}
