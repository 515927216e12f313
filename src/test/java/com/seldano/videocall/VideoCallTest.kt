/*
 * End-to-end Robolectric tests of the video-call flow as the host MainActivity drives it. Each
 * test logs the user in through the activity and opens the pre-call screen. It then plays the
 * professional by posting to the video-call stub's admin endpoints, and feeds their answers back
 * in as push messages through the Firebase messaging service. startApp resets the stub and clears
 * Repository's static fields before each test, because those fields outlive a test within the
 * process. Helpers pick started activities off the application shadow and poll with Stubs.await,
 * which also runs the main looper. This way assertions run only after the asynchronous login and
 * HTTP calls have completed.
 */
package com.seldano.videocall

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.opentok.android.OpentokError
import com.opentok.android.Session
import com.seldano.videocall.api.EnvironmentSelector
import com.seldano.videocall.fcm.MDVideoCallFirebaseMessagingService
import com.seldano.videocall.presentation.PrecallActivity
import com.seldano.videocall.presentation.RedirectPushActivity
import com.seldano.videocall.presentation.VideoCallActivity
import hna.es.hnaapp.MainActivity
import hna.es.hnaapp.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The video call as the host app joins it, against stubs/videocall-server.js (the test plays the
 * professional through its /admin endpoints) and the media SDK stand-in of stubs/opentok.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun startApp() {
        // The stub keeps consultations between requests, so each test starts from an empty server.
        // consultation() later reads the newest one it holds.
        admin("/admin/reset", "{}")
        // Camera and microphone are granted before any activity starts, so the call screens'
        // permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // serverUrl is cleared first so that the await below returns only after MainActivity's
        // start has set it again for this run.
        EnvironmentSelector.serverUrl = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stubs.await { EnvironmentSelector.serverUrl != null }
        // What an earlier test left in this process's memory
        Repository.installationGuid = null
        Repository.consultation = null
        Repository.doctor = null
        Repository.incomingCall = null
        Repository.currentVideoCallId = null
        // Listeners left registered by earlier activities would otherwise still be reached by this
        // test's pushes.
        Repository.incomingCallListeners.clear()
        Repository.doctorInfoListeners.clear()
    }

    @Test
    fun refusedTokenFailsAndOpeningACallShowsThePreCallScreen() {
        var refused: String? = null
        VideoCallClient.login("not-a-user", object : VideoCallClient.LoginResponseListener {
            override fun onLoginSuccess() = throw AssertionError("refused token logged in")
            override fun onLoginFailure(message: String?) { refused = message ?: "" }
        })
        // Login answers on a callback, so the test waits for the failure. A null message is stored
        // as an empty string, so the wait still ends.
        Stubs.await { refused != null }

        val precall = openPrecall()
        val header = precall.findViewById<TextView>(R.id.precall_header).text.toString()
        // Only the start of the header is fixed text, so the check ignores whatever follows it.
        assertTrue(header.startsWith(app.getString(R.string.mediquovc_call_starting_now)))
        // Pickup stays disabled until a call push arrives, as the next test shows.
        assertFalse(precall.findViewById<View>(R.id.btn_pickup_action).isEnabled)
        // Opening the pre-call screen has created a consultation on the server, still in the
        // requested state.
        assertEquals("requested", consultation().getString("status"))
    }

    @Test
    fun hangingUpOnThePreCallScreenCancelsTheRequest() {
        val precall = openPrecall()
        precall.findViewById<View>(R.id.btn_hangup_action).performClick()
        Stubs.await { precall.isFinishing }
        // Hanging up before any professional calls is recorded by the server as a cancellation by
        // the customer.
        assertEquals("cancelled", consultation().getString("status"))
        assertEquals("customer", consultation().getString("cancelled_by"))
    }

    @Test
    fun callPushesOpenTheCallOnceAndACancelClosesThePreCallScreen() {
        // The controller is kept so that this same activity can be paused and stopped later in the
        // test.
        val controller = Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup()
        val precall = controller.get()
        val call = professionalCalls()
        deliver(call)
        assertTrue(precall.findViewById<View>(R.id.btn_pickup_action).isEnabled)
        assertEquals(precall.getString(R.string.mediquovc_incoming_calling), precall.loadingText)

        // Stopping the screen and emptying the process list puts the app in the background.
        // Delivering the same call again then posts no notification, so a repeated call push is
        // not shown a second time.
        controller.pause().stop()
        inBackground()
        deliver(call)
        assertTrue(notifications().isEmpty())

        // The cancel endpoint's answer is itself the push payload. Delivering it finishes the
        // screen and clears the consultation, doctor and call id that Repository held.
        deliver(admin("/admin/cancel", USER))
        assertTrue(precall.isFinishing)
        assertNull(Repository.consultation)
        assertNull(Repository.doctor)
        assertNull(Repository.currentVideoCallId)
    }

    @Test
    fun pickingUpConnectsControlsTheCallAndHangsUp() {
        val call = startCall()
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.group_call_controls).visibility)
        // The server moves to in_call asynchronously after pickup, so the status is polled rather
        // than asserted once.
        Stubs.await { consultation().getString("status") == "in_call" }

        val mic = call.findViewById<ImageButton>(R.id.btn_mute_microphone)
        mic.performClick()
        // createdFromResId shows which drawable the click switched the button to.
        assertEquals(R.drawable.mediquovc_ic_microphone_off, shadowOf(mic.drawable).createdFromResId)
        val video = call.findViewById<ImageButton>(R.id.btn_mute_video)
        video.performClick()
        assertEquals(R.drawable.mediquovc_ic_video_off, shadowOf(video.drawable).createdFromResId)
        // Flipping the camera changes nothing visible to assert here. The click only has to run
        // without throwing.
        call.findViewById<View>(R.id.btn_flip_camera).performClick()

        call.findViewById<View>(R.id.btn_end_call).performClick()
        Stubs.await { call.isFinishing }
        assertEquals("finished", consultation().getString("status"))
        assertNull(Repository.consultation)

        // The second call starts from a fresh server, and installationGuid is cleared as in
        // startApp before openPrecallIntent logs in again.
        admin("/admin/reset", "{}")
        Repository.installationGuid = null
        val second = startCall()
        // Losing the professional's stream, rather than pressing end, also finishes both the
        // screen and the server's consultation.
        Session.dropRemoteStream()
        Stubs.await { second.isFinishing }
        assertEquals("finished", consultation().getString("status"))
    }

    @Test
    fun mediaErrorsAreReportedByDomainExceptSessionDisconnected() {
        startCall()
        // The SessionDisconnected error is raised first and must never reach the server. That is
        // why only two reports are expected.
        Session.raiseError(OpentokError.Domain.SessionErrorDomain, OpentokError.ErrorCode.SessionDisconnected, "gone")
        Session.raiseError(OpentokError.Domain.PublisherErrorDomain, OpentokError.ErrorCode.PublisherUnableToPublish, "camera")
        Session.raiseError(OpentokError.Domain.SubscriberErrorDomain, OpentokError.ErrorCode.SubscriberStreamFailed, "stream")
        Stubs.await { state().getJSONArray("errors").length() == 2 }
        // The extra wait gives a late third report time to arrive, so the count of two below also
        // shows that no other report followed.
        Thread.sleep(300)
        val errors = state().getJSONArray("errors")
        // Reports are keyed by side. The publisher error is reported as the customer's and the
        // subscriber error as the professional's, each with its scope, name and code under data.
        val sides = (0 until errors.length()).associate {
            errors.getJSONObject(it).getString("side") to errors.getJSONObject(it).getJSONObject("data")
        }
        assertEquals(2, errors.length())
        assertEquals("publisher", sides.getValue("customer").getString("scope"))
        assertEquals("PublisherUnableToPublish", sides.getValue("customer").getString("name"))
        assertEquals("subscriber", sides.getValue("professional").getString("scope"))
        assertEquals(OpentokError.ErrorCode.SubscriberStreamFailed.errorCode, sides.getValue("professional").getInt("errorCode"))
    }

    @Test
    fun theNotificationLogsInAndOpensTheCallAndTheCallOutlivesARestart() {
        // The pre-call screen is opened and then stopped, so the call arrives while the app is in
        // the background. single() fails unless exactly one notification results.
        Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup().pause().stop()
        val call = professionalCalls()
        inBackground()
        deliver(call)
        val notification = notifications().single()

        // savedIntent is the intent inside the notification's PendingIntent. It opens
        // RedirectPushActivity, which in turn starts the pre-call screen with
        // EXTRA_PROFESSIONAL_ASSIGNED set.
        val redirect = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(RedirectPushActivity::class.java, redirect).setup()
        val precall = Robolectric.buildActivity(PrecallActivity::class.java, started(PrecallActivity::class.java)).setup().get()
        assertTrue(precall.intent.getBooleanExtra("EXTRA_PROFESSIONAL_ASSIGNED", false))
        assertTrue(precall.findViewById<View>(R.id.btn_pickup_action).isEnabled)
        assertEquals("Ana López", precall.findViewById<TextView>(R.id.lbl_doctor_name).text.toString())

        // Nulling these static fields imitates a process restart. The getters that follow can only
        // answer from what Repository persisted.
        val accessToken = Repository.accessToken
        for (name in listOf("consultation", "doctor", "accessToken", "tokenType", "clientToken")) {
            Repository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        assertEquals(consultation().getInt("id"), Repository.consultation?.id)
        assertEquals("calling", Repository.consultation?.status)
        assertEquals("Ana López", Repository.doctor?.name)
        assertEquals(accessToken, Repository.accessToken)
        assertEquals("Bearer", Repository.tokenType)
        assertEquals(TOKEN, Repository.clientToken)
    }

    @Test
    fun aHostWithoutTheIconMetaDataGetsTheDefaultNotificationIcon() {
        // With the application's metaData removed, the notification falls back to the library's
        // default small icon.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null
        Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup().pause().stop()
        val call = professionalCalls()
        inBackground()
        deliver(call)
        assertEquals(R.drawable.mediquovc_default_notification_icon, notifications().single().smallIcon.resId)
    }

    @Test
    fun aRedirectWhoseLoginFailsSaysSoAndCloses() {
        // The stub refuses this client token, so the redirect's login fails. The activity then
        // shows the open-call error toast and finishes.
        Repository.clientToken = "not-a-user"
        val redirect = Robolectric.buildActivity(RedirectPushActivity::class.java, RedirectPushActivity.getIntent(app)).setup().get()
        Stubs.await { redirect.isFinishing }
        assertEquals(app.getString(R.string.mediquovc_open_call_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCallPushInFrontWithoutThePreCallScreenGoesThroughTheRedirect() {
        // The screen is paused but not stopped. The app still counts as in front, but the pre-call
        // screen is not, so the push goes to RedirectPushActivity. started times out with an
        // AssertionError if that activity never starts.
        Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup().pause()
        deliver(professionalCalls())
        started(RedirectPushActivity::class.java)
    }

    private fun openPrecall(): PrecallActivity =
        Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup().get()

    /** The host app's path: the web app logs the user in, then asks for a video call. */
    private fun openPrecallIntent(): Intent {
        // These are the calls the web page makes through MainActivity. The pre-call intent is then
        // taken from the activities the app started.
        main.userLogin(TOKEN)
        main.openVideoChat()
        return started(PrecallActivity::class.java)
    }

    /** The professional takes the consultation and calls: the push data the app receives. */
    private fun professionalCalls(): JSONObject {
        // Assigning first gives the consultation a professional. The call endpoint's answer is
        // then returned as the push data.
        admin("/admin/assign", USER)
        return admin("/admin/call", USER)
    }

    private fun startCall(): VideoCallActivity {
        val precall = Robolectric.buildActivity(PrecallActivity::class.java, openPrecallIntent()).setup().get()
        deliver(professionalCalls())
        // Pickup starts VideoCallActivity. The test builds it from that intent and waits until its
        // call controls are shown.
        precall.findViewById<View>(R.id.btn_pickup_action).performClick()
        val call = Robolectric.buildActivity(VideoCallActivity::class.java, started(VideoCallActivity::class.java)).setup().get()
        Stubs.await { call.findViewById<View>(R.id.group_call_controls).visibility == View.VISIBLE }
        return call
    }

    private fun deliver(push: JSONObject) {
        // Only the data field of the stub's answer is passed on, as the single "data" entry of the
        // RemoteMessage bundle.
        val data = Bundle().apply { putString("data", push.getString("data")) }
        MDVideoCallFirebaseMessagingService.onMessageReceived(RemoteMessage(data), app)
        // Idling the main looper runs whatever the service posted to it before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun inBackground() {
        // An empty process list is what the notification tests use to make the app count as in the
        // background.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
    }

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun started(activity: Class<out Activity>): Intent {
        return Stubs.await<Intent> {
            // Started intents are drained in order until one targets the wanted activity. Intents
            // for other activities are consumed and lost. A null from firstOrNull keeps
            // Stubs.await polling.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == activity.name }
        }
    }

    private fun state() = admin("/admin/state", null)

    /**
     * The newest consultation is last in the stub's array. An empty array makes this throw,
     * because the index becomes -1.
     */
    private fun consultation(): JSONObject = state().getJSONArray("consultations").let { it.getJSONObject(it.length() - 1) }

    /**
     * A null body sends a GET. Any other body is sent as JSON in a POST.
     */
    private fun admin(path: String, body: String?) =
        JSONObject(Stubs.call(if (body == null) "GET" else "POST", Stubs.VIDEOCALL + path, body))

    companion object {
        const val TOKEN = "user-token-1"
        // USER is the JSON body the admin endpoints take to name the test's user.
        const val USER = "{\"user_token\": \"$TOKEN\"}"
    }
}
