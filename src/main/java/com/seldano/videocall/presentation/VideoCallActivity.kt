/*
 * Runs the video call itself on the OpenTok SDK. onCreate reads the session id, token and doctor
 * from Repository, installs the custom audio device and connects a Session. onConnected then
 * publishes the local camera, shows the controls, starts the chronometer and reports the pickup to
 * the backend, while onStreamReceived subscribes to the first remote stream. The call ends when
 * the user presses end, when the remote stream drops, or when the activity is paused or stopped.
 * Each of these paths leads to finish, either directly or through the cancel callbacks. SDK errors
 * are mapped and sent to the backend as customer or professional reports.
 */
package com.seldano.videocall.presentation

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.seldano.videocall.R
import com.seldano.videocall.Repository
import com.seldano.videocall.VideoCallClient
import com.seldano.videocall.domain.model.mapToVideocallError
import com.seldano.videocall.domain.model.shouldSendError
import com.seldano.videocall.domain.usecase.SendVideocallCustomerErrorUseCase
import com.seldano.videocall.domain.usecase.SendVideocallProfessionalErrorUseCase
import com.seldano.videocall.api.ApiFactory
import com.seldano.videocall.fcm.FCMHandler
import com.seldano.videocall.media.CustomAudioDevice
import com.seldano.videocall.models.Doctor
import com.seldano.videocall.presentation.base.LocaleManagerActivity
import com.seldano.videocall.utils.VideocallProviderCredentials
import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class VideoCallActivity : LocaleManagerActivity(), VideoCallClient.CancelCallResponseListener, Session.SessionListener,
    PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {

    /**
     * The publisher and subscriber are nulled and their views removed when the session
     * disconnects.
     */
    private var session: Session? = null
    private var publisher: Publisher? = null
    private var subscriber: Subscriber? = null
    /**
     * Hold what the mute buttons last chose; each press flips the value and pushes it to the
     * publisher.
     */
    private var publishAudio: Boolean = true
    private var publishVideo: Boolean = true
    private lateinit var customAudioDevice: CustomAudioDevice
    /**
     * Shares VideoCallClient.preCallActivityForeground with PrecallActivity; each change is copied
     * there.
     */
    var isActivityOnForeground = true
        set(value) {
            field = value
            VideoCallClient.preCallActivityForeground = field
        }
    /**
     * Set in setUpUseCases only when Repository.videocallRepository is non-null; the error senders
     * read them.
     */
    lateinit var sendVideocallCustomerErrorUseCase: SendVideocallCustomerErrorUseCase
    lateinit var sendVideocallProfessionalErrorUseCase: SendVideocallProfessionalErrorUseCase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        // FLAG_SECURE keeps the call out of screenshots; KEEP_SCREEN_ON stops the display from
        // sleeping during the call.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.mediquovc_activity_call)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Use cases and button listeners are set up before the check below, so they exist even if
        // the activity finishes at once.
        setUpUseCases()
        customAudioDevice = CustomAudioDevice(applicationContext)
        setUpButtonsListeners()
        val sessionId = Repository.incomingCall?.sessionId
        val token = Repository.incomingCall?.tokenId
        val doctor = Repository.doctor
        // Without a session id, a token or a doctor there is nothing to join, so the activity
        // closes.
        if (sessionId == null || token == null || doctor == null) {
            finish()
        } else {
            // The custom audio device is installed before the session is built, so the session
            // created next uses it.
            setAudioDeviceManagement()
            populateScreen(doctor)
            initializeSession(
                VideocallProviderCredentials.targetToVideoCallProviderEnvironment(),
                sessionId,
                token
            )
        }
        // The call notification is dismissed in both branches.
        FCMHandler.dismissNotification(this)
    }

    private fun setUpUseCases() {
        Repository.videocallRepository?.let {
            sendVideocallCustomerErrorUseCase = SendVideocallCustomerErrorUseCase(it)
            sendVideocallProfessionalErrorUseCase = SendVideocallProfessionalErrorUseCase(it)
        }
    }

    override fun onStart() {
        super.onStart()
        isActivityOnForeground = true
    }

    override fun onResume() {
        Log.i(TAG, "onResume()")
        super.onResume()
        isActivityOnForeground = true
    }

    override fun onPause() {
        Log.i(TAG, "onPause()")
        super.onPause()
        isActivityOnForeground = false
        // Leaving the foreground ends the call: endVideoCall disconnects the session and asks the
        // server to cancel, and both cancel callbacks finish the activity. onStop makes the same
        // call.
        endVideoCall()
    }

    override fun onStop() {
        Log.i(TAG, "onStop()")
        super.onStop()
        isActivityOnForeground = false
        endVideoCall()
    }

    private fun endVideoCall() {
        session?.disconnect()
        VideoCallClient.cancelRequestCallCustomer(this)
    }

    /**
     * Returns at once while finishing; otherwise, when this is the task root, it brings the host
     * app's return intent or launch intent to the front.
     */
    override fun onBackPressed() {
        if (isFinishing) {
            return
        }

        super.onBackPressed()
        if (isTaskRoot) {
            val returnIntent = if (VideoCallClient.returnIntent != null) {
                VideoCallClient.returnIntent
            } else {
                packageManager.getLaunchIntentForPackage(packageName)
            }
            returnIntent?.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(returnIntent)
        }
    }

    private fun switchAudioMode(isHeadSetOn: Boolean) {
        publishAudio = isHeadSetOn
        publisher?.publishAudio = isHeadSetOn
    }

    /**
     * The API key comes from VideocallProviderCredentials; connect is asynchronous, and its result
     * arrives in onConnected or onError.
     */
    private fun initializeSession(apiKey: String, sessionId: String, token: String) {
        session = Session.Builder(this, apiKey, sessionId).build().also {
            it.setSessionListener(this)
            it.connect(token)
        }
    }

    private fun setAudioDeviceManagement() {
        try {
            // A failure is only logged, and the session is still created afterwards.
            AudioDeviceManager.setAudioDevice(customAudioDevice)
        } catch (exception: Exception) {
            Log.e("AudioDeviceManagement", "exception: " + exception.message)
        }
    }

    private fun setUpButtonsListeners() {
        // End call disconnects first and then reports the hang-up; hangUpCall finishes the
        // activity whatever the server answers.
        findViewById<FloatingActionButton>(R.id.btn_end_call)?.setOnClickListener {
            session?.disconnect()
            hangUpCall()
        }
        findViewById<ImageButton>(R.id.btn_flip_camera)?.setOnClickListener {
            publisher?.cycleCamera()
        }
        // Each press flips the flag. For example, true becomes false, the publisher stops sending
        // audio and the icon switches to the off image; the video button works the same way.
        findViewById<ImageButton>(R.id.btn_mute_microphone)?.setOnClickListener {
            publishAudio = publishAudio.not()
            publisher?.publishAudio = publishAudio
            findViewById<ImageButton>(R.id.btn_mute_microphone).setImageResource(
                if (publishAudio) R.drawable.mediquovc_ic_microphone_on else R.drawable.mediquovc_ic_microphone_off
            )
        }
        findViewById<ImageButton>(R.id.btn_mute_video)?.setOnClickListener {
            publishVideo = publishVideo.not()
            publisher?.publishVideo = publishVideo
            findViewById<ImageButton>(R.id.btn_mute_video).setImageResource(
                if (publishVideo) R.drawable.mediquovc_ic_video_on else R.drawable.mediquovc_ic_video_off
            )
        }
    }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Log.i(TAG, "onStreamCreated: Publisher Stream Created. Own stream " + stream.streamId)
    }

    override fun onStreamReceived(session: Session, stream: Stream) {
        Log
            .i(
                TAG, "onStreamReceived: New Stream Received " + stream.streamId + " in session: " + session.sessionId
            )
        // Only the first remote stream is shown; later streams are ignored while a subscriber
        // exists.
        if (subscriber == null) {
            subscriber = Subscriber.Builder(this, stream).build().also {
                it.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
                it.setSubscriberListener(this)
                session.subscribe(it)
                findViewById<FrameLayout>(R.id.subscriber_container).addView(it.view)
            }
        }
    }

    override fun onStreamDropped(session: Session, stream: Stream) {
        Log
            .i(
                TAG, "onStreamDropped: Stream Dropped: " + stream.streamId + " in session: " + session.sessionId
            )

        // Losing the remote stream ends the call: the view is cleared and hangUpCall finishes the
        // activity.
        if (subscriber != null) {
            subscriber = null
            findViewById<FrameLayout>(R.id.subscriber_container).removeAllViews()
            hangUpCall()
        }
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Log.i(TAG, "onStreamDestroyed: Publisher Stream Destroyed. Own stream " + stream.streamId)

        // When the local stream is destroyed, the remote view is cleared too, but no hang-up is
        // sent.
        if (subscriber != null) {
            subscriber = null
            findViewById<FrameLayout>(R.id.subscriber_container).removeAllViews()
        }
    }

    override fun onCancelCallSuccess() {
        finish()
    }

    override fun onCancelCallFailure(message: String?) {
        finish()
    }

    override fun onConnected(session: Session) {
        Log.d(TAG, "onConnected: Connected to session: " + session.sessionId)
        // Publishing starts only after the session has connected.
        val publisher = Publisher.Builder(this).build().also {
            it.setPublisherListener(this)
            it.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
        }
        findViewById<FrameLayout>(R.id.publisher_container).addView(publisher.view)

        // A GLSurfaceView draws in its own surface; placing it on top keeps the local preview
        // visible above the remote video.
        if (publisher.view is GLSurfaceView) {
            (publisher.view as GLSurfaceView).setZOrderOnTop(true)
        }

        this.session?.publish(publisher)
        this.publisher = publisher

        findViewById<Group>(R.id.group_call_controls).visibility = View.VISIBLE
        findViewById<Chronometer>(R.id.chronometer).start()

        // Tells the backend the call was answered; failures are only logged.
        pickUpCall()
    }

    override fun onDisconnected(session: Session) {
        Log.i(TAG, "onDisconnected: Disconnected from session: " + session.sessionId)
        // Hides the controls and removes the publisher and subscriber views, but does not finish
        // the activity.
        findViewById<Group>(R.id.group_call_controls).visibility = View.GONE
        if (publisher != null) {
            publisher = null
            findViewById<FrameLayout>(R.id.publisher_container).removeAllViews()
        }
        if (subscriber != null) {
            subscriber = null
            findViewById<FrameLayout>(R.id.subscriber_container).removeAllViews()
        }
    }

    override fun onConnected(subscriberKit: SubscriberKit) {
        Log.i(TAG, "onConnected: Subscriber connected. Stream: " + subscriberKit.stream.streamId)
    }

    override fun onDisconnected(subscriberKit: SubscriberKit) {
        Log.i(TAG, "onDisconnected: Subscriber disconnected. Stream: " + subscriberKit.stream.streamId)
    }

    override fun onError(session: Session, opentokError: OpentokError) {
        // Session and publisher errors are reported as customer errors, and subscriber errors as
        // professional errors. Only errors for which shouldSendError is true are sent, but every
        // error is logged.
        if (opentokError.shouldSendError()) {
            sendVideocallCustomerError(opentokError)
        }
        Log.e(
            TAG,
            "onError: " + opentokError.errorDomain + " : " + opentokError.errorCode + " - " + opentokError.message + " in session: " + session.sessionId
        )
    }

    override fun onError(publisherKit: PublisherKit?, opentokError: OpentokError) {
        if (opentokError.shouldSendError()) {
            sendVideocallCustomerError(opentokError)
        }

        Log.e(
            TAG,
            "onError: " + opentokError.errorDomain + " : " + opentokError.errorCode + " - " + opentokError.message
        )
    }

    override fun onError(subscriberKit: SubscriberKit?, opentokError: OpentokError) {
        if (opentokError.shouldSendError()) {
            sendVideocallProfessionalError(opentokError)
        }
        Log.e(
            TAG,
            "onError: " + opentokError.errorDomain + " : " + opentokError.errorCode + " - " + opentokError.message
        )
    }

    /**
     * Does nothing without a consultation id. The result callback is empty, so the outcome is not
     * acted on, and each call runs in a new MainScope.
     */
    private fun sendVideocallProfessionalError(opentokError: OpentokError) {
        val consultationId = Repository.consultation?.id
        val videoCallError = opentokError.mapToVideocallError()
        consultationId?.let {
            sendVideocallProfessionalErrorUseCase.execute(
                MainScope(),
                SendVideocallProfessionalErrorUseCase.Parameters(
                    it, videoCallError
                )
            ) {}
        }
    }

    /**
     * Same as the professional report, but sent through the customer use case.
     */
    private fun sendVideocallCustomerError(opentokError: OpentokError) {
        val consultationId = Repository.consultation?.id
        val videoCallError = opentokError.mapToVideocallError()
        consultationId?.let {
            sendVideocallCustomerErrorUseCase.execute(
                MainScope(),
                SendVideocallCustomerErrorUseCase.Parameters(
                    it, videoCallError
                )
            ) {}
        }
    }

    private fun populateScreen(doctor: Doctor) {
        findViewById<TextView>(R.id.lbl_doctor_name).text = doctor.name
        findViewById<TextView>(R.id.lbl_doctor_speciality).text = doctor.speciality
    }

    /**
     * The request is made on the IO dispatcher and awaited on Main; a non-successful status or any
     * exception is only logged. Repository.incomingCall must be non-null.
     */
    private fun pickUpCall() {
        CoroutineScope(Dispatchers.IO).launch {
            val response = ApiFactory.videoCallsApi.pickUpCall(Repository.incomingCall!!.videoCallId)
            withContext(Dispatchers.Main) {
                try {
                    val responseAwait = response.await()
                    if (!responseAwait.isSuccessful) {
                        Log.e(TAG, "PickUp() error: " + responseAwait.message())
                    }
                } catch (httpEx: HttpException) {
                    Log.e(TAG, "PickUp() error: " + httpEx.message)
                } catch (t: Throwable) {
                    Log.e(TAG, "pickUp() error: " + t.message)
                }
            }
        }
    }

    /**
     * Every outcome finishes the activity. Only a successful response also clears the doctor and
     * consultation in Repository, and the incoming call is left as it is.
     */
    private fun hangUpCall() {
        CoroutineScope(Dispatchers.IO).launch {
            val response = ApiFactory.videoCallsApi.hangUpCall(Repository.incomingCall!!.videoCallId)
            withContext(Dispatchers.Main) {
                try {
                    val responseAwait = response.await()
                    if (responseAwait.isSuccessful) {
                        Repository.doctor = null
                        Repository.consultation = null
                        finish()
                    } else {
                        Log.e(TAG, "hangUpCall() error: " + responseAwait.message())
                        finish()
                    }
                } catch (httpEx: HttpException) {
                    Log.e(TAG, "hangUpCall() error: " + httpEx.message)
                    finish()
                } catch (t: Throwable) {
                    Log.e(TAG, "hangUpCall() error: " + t.message)
                    finish()
                }
            }
        }
    }

    companion object {
        private const val TAG = "VideoCallActivity"
    }
}
