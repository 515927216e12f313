/*
 * Routes incoming video consultation push payloads and sets up the notification channels they are
 * shown on. handlePush first calls start, which fills the two lateinit channel id fields. It then
 * reads the message's "data" JSON. A call payload is stored in Repository and then shown as a
 * notification, forwarded as an in-foreground call, or ignored as a repeat. Other consultation
 * payloads can only report a cancellation. All display and navigation goes through the registered
 * FcmHandlerListener, and Repository.currentVideoCallId is the shared state that suppresses
 * repeated pushes for one call.
 */
package com.seldano.videocall.fcm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.seldano.videocall.R
import com.seldano.videocall.Repository
import com.seldano.videocall.VideoCallClient
import com.seldano.videocall.extensions.isAppInForeground
import com.seldano.videocall.models.Doctor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * On API 26+ the real channel id is prefix + "_" + version, e.g.
 * "seldanoRequestVideoCall_2".
 */
private const val NOTIFICATION_CHANNEL_PRECALL_PREFIX_ID = "seldanoRequestVideoCall"
private const val NOTIFICATION_CHANNEL_CALL_PREFIX_ID = "seldanoIncomingVideoCall"
/**
 * setNotificationChannel uses them to choose which channel id it sets.
 */
private const val IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT
const val IMPORTANCE_HIGH = NotificationManager.IMPORTANCE_HIGH
private const val STORAGE_VIDEOCALL_PREF_NAME = ".videocall"
private const val STORAGE_VIDEOCALL_NOTIF_KEY = "push_notification_version_"
/**
 * Raising this value makes the next setNotificationChannel run delete the older suffixed channel
 * and create one with the new suffix, because the stored version is then lower.
 */
private const val STORAGE_VIDEOCALL_NOTIF_VERSION: Long = 2
private const val VIDEO_CONSULTATION_CANCELLED = "video_consultation:cancelled"
/**
 * dismissNotification cancels whatever notification is posted under this fixed id.
 */
const val VIDEO_CALL_NOTIFICATION_ID = 6000000

internal object FCMHandler {

    /**
     * Receives every display and navigation action; while it is null, pushes still update
     * Repository but nothing is shown or opened.
     */
    internal var handleListener: FcmHandlerListener? = null
    /**
     * Both ids are assigned only in setNotificationChannel, so start must run before they are
     * read; handlePush calls start first.
     */
    private lateinit var notificationRequestCallChannelId: String
    private lateinit var notificationVideoCallChannelId: String

    fun start(context: Context) {
        setNotificationChannel(context, NOTIFICATION_CHANNEL_PRECALL_PREFIX_ID, IMPORTANCE_DEFAULT)
        setNotificationChannel(context, NOTIFICATION_CHANNEL_CALL_PREFIX_ID, IMPORTANCE_HIGH)
    }

    fun handlePush(remoteMessage: RemoteMessage?, context: Context) {
        // The payload is the JSON string under the "data" key; a null message or a missing key
        // leaves json null and falls through to the log at the end.
        val json = remoteMessage?.data?.get("data")
        start(context)

        // Routing is by substring: the JSON must contain "consultations" anywhere, and then
        // "tokbox" selects the call format over the plain consultation format.
        if (!json.isNullOrEmpty() && json.contains("consultations")) {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

            if (json.contains("tokbox")) {
                Log.i("FCMVideoCall", "onMessageReceived() tokbox call received: $json")
                // The !! turns a null parse result into an exception thrown out of handlePush.
                val push = moshi.adapter(VideocallPush::class.java).fromJson(json)!!

                Repository.incomingCall = push.tokbox
                val professionalName = push.professional.name
                val professionalAvatar = push.professional.avatar
                // Without a message body, the text is built from the localized template and the
                // professional name, which may be null.
                val body = push.message?.body
                        ?: context.getString(R.string.mediquovc_call_call_with_doctor_scheduled_message, professionalName)
                // A Doctor is stored only when the name is present, with a missing description
                // becoming an empty string; a missing name sets Repository.doctor to null.
                Repository.doctor = push.professional.name?.let {
                    Doctor(push.professional.name, push.professional.description
                            ?: "", push.professional.avatar)
                }
                val videoCallId = push.tokbox.videoCallId.toString()
                val videoCallNotificationState = getVideoCallNotificationState(videoCallId)

                // Example: with currentVideoCallId "42", a push for call 42 is ignored. A push for
                // call 43 posts a notification while the app is in the background. In the
                // foreground it opens the call, unless the pre-call screen is showing.
                when (videoCallNotificationState) {
                    VideoCallPushNotificationState.Display -> sendNotification(NotificationBundle(body, professionalAvatar, notificationVideoCallChannelId, IMPORTANCE_HIGH), context)
                    VideoCallPushNotificationState.NotDisplay -> {
                        if (VideoCallClient.isPreCallActivityForeground()) {
                            sendNotification(NotificationBundle(body, professionalAvatar, notificationVideoCallChannelId, IMPORTANCE_HIGH), context)
                        } else {
                            goToVideoCall(context)
                        }
                    }
                    VideoCallPushNotificationState.NotHandle -> Unit
                }

                // Saved after every outcome, including NotHandle, so later pushes with this id are
                // ignored until a different call id arrives.
                saveCurrentVideoCallId(videoCallId)
                return
            } else {
                val push = moshi.adapter(ConsultationPush::class.java).fromJson(json)
                // Matches case-insensitively; a null push or null type compares as false, so no
                // cancellation is reported.
                if (push?.type.equals(VIDEO_CONSULTATION_CANCELLED, true)) {
                    setCallCancelledFromProfessional()
                }

                return
            }
        }
        Log.i("FCMVideoCall", "onMessageReceived() other push received: $json")
    }

    private fun saveCurrentVideoCallId(videoCallId: String) {
        Repository.currentVideoCallId = videoCallId
    }

    private fun getVideoCallNotificationState(videoCallId: String): VideoCallPushNotificationState {
        if (!VideoCallClient.context.isAppInForeground()) {
            return if (Repository.currentVideoCallId == videoCallId) {
                VideoCallPushNotificationState.NotHandle
            } else {
                VideoCallPushNotificationState.Display
            }
        } else {
            return if (Repository.currentVideoCallId == videoCallId) {
                VideoCallPushNotificationState.NotHandle
            } else {
                VideoCallPushNotificationState.NotDisplay
            }
        }
    }

    fun setFcmHandlerListener(listener: FcmHandlerListener) {
        handleListener = listener
    }

    private fun setCallCancelledFromProfessional() {
        handleListener?.onCallCancelledFromProfessional()
    }

    fun dismissNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(VIDEO_CALL_NOTIFICATION_ID)
    }

    /**
     * Sets the channel id field for the given importance. On API 26 and later it also creates the
     * versioned channel once per prefix, tracking the version in private shared preferences.
     */
    private fun setNotificationChannel(context: Context, channelIdPrefix: String, channelImportance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val sharedPreferences = context.getSharedPreferences(
                    STORAGE_VIDEOCALL_PREF_NAME, Context.MODE_PRIVATE)

            // Delete the former channels
            notificationManager.deleteNotificationChannel(channelIdPrefix)
            // The key is per prefix, e.g.
            // "push_notification_version__seldanoIncomingVideoCall". The default 0 means a
            // first run always creates the channel.
            if (STORAGE_VIDEOCALL_NOTIF_VERSION > sharedPreferences.getLong(
                            "${STORAGE_VIDEOCALL_NOTIF_KEY}_$channelIdPrefix", 0)) {

                // Removes an older channel whose id starts with the prefix, e.g. one ending in _1,
                // before the _2 channel is created.
                val notificationChannel = notificationManager.notificationChannels?.firstOrNull {
                    it.id.startsWith(channelIdPrefix)
                }
                if (notificationChannel != null) {
                    notificationManager.deleteNotificationChannel(notificationChannel.id)
                }

                // Both fields are set whichever prefix is being processed, so either call through
                // this branch leaves them usable.
                notificationRequestCallChannelId = "${NOTIFICATION_CHANNEL_PRECALL_PREFIX_ID}_$STORAGE_VIDEOCALL_NOTIF_VERSION"
                notificationVideoCallChannelId = "${NOTIFICATION_CHANNEL_CALL_PREFIX_ID}_$STORAGE_VIDEOCALL_NOTIF_VERSION"

                // Only IMPORTANCE_DEFAULT maps to the pre-call id; any other importance gets the
                // call id.
                val newNotificationChannelId = if (channelImportance == IMPORTANCE_DEFAULT) notificationRequestCallChannelId else notificationVideoCallChannelId
                val newNotificationChannel = NotificationChannel(newNotificationChannelId,
                        context.getString(R.string.mediquovc_push_channel_name),
                        channelImportance)
                notificationManager.createNotificationChannel(newNotificationChannel)
                sharedPreferences.edit()
                        .putLong("${STORAGE_VIDEOCALL_NOTIF_KEY}_$channelIdPrefix", STORAGE_VIDEOCALL_NOTIF_VERSION)
                        .apply()

            } else {
                // The channel is already at the current version, so only the field for this
                // importance is assigned, matching the id created earlier.
                if (channelImportance == IMPORTANCE_DEFAULT) {
                    notificationRequestCallChannelId = "${channelIdPrefix}_$STORAGE_VIDEOCALL_NOTIF_VERSION"
                } else if (channelImportance == IMPORTANCE_HIGH) {
                    notificationVideoCallChannelId = "${channelIdPrefix}_$STORAGE_VIDEOCALL_NOTIF_VERSION"
                }
            }
        } else {
            // Before API 26 no channel is created, and the bare prefix serves as the id.
            if (channelImportance == IMPORTANCE_DEFAULT) {
                notificationRequestCallChannelId = channelIdPrefix
            } else if (channelImportance == IMPORTANCE_HIGH) {
                notificationVideoCallChannelId = channelIdPrefix
            }
        }
    }

    private fun sendNotification(notificationBundle: NotificationBundle?, context: Context) {
        // Skipped only when the context is an Activity that is already destroyed; any other
        // context passes, and loading the avatar is left to the listener.
        if (context !is Activity || !context.isDestroyed) {
            notificationBundle?.let {
                handleListener?.loadNotificationAvatar(notificationBundle)
            }
        }
    }

    private fun goToVideoCall(context: Context) {
        if (context !is Activity || !context.isDestroyed) {
            handleListener?.onVideoCallPushNotificationReceiveInForeground()
        }
    }

    /**
     * A missing package, an application without meta-data or a value of 0 falls back to the
     * default icon.
     */
    fun getNotificationIconResourceId(context: Context): Int {
        var id = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getInt("com.seldano.videocall.notification_icon", 0) ?: 0
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
        if (id == 0) {
            id = R.drawable.mediquovc_default_notification_icon
        }
        return id
    }

    private fun appIntent() = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("exampleapp://app.example/app/videocall")
        flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label was given as a literal, so the non-localized label is
        // used instead of a string resource.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }
}
