/*
 * Shows the waiting screen before a video call. It displays the doctor from Repository, animates a
 * dotted header and asks for camera and microphone access. The user can always hang up, and can
 * pick up once a professional is assigned or a call arrives, which moves on to VideoCallActivity.
 * Repository listeners and the FCM listener deliver doctor updates, incoming calls and
 * cancellations. The Repository listeners are added in onResume and removed in onPause, so updates
 * arrive only while the screen is resumed. When a push arrives while the screen is in the
 * background, it posts a notification itself and finishes. A ringtone player is created in every
 * onResume, and it sounds only while isCallIncoming is true.
 */
package com.seldano.videocall.presentation

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.seldano.videocall.R
import com.seldano.videocall.Repository
import com.seldano.videocall.VideoCallClient
import com.seldano.videocall.fcm.FCMHandler
import com.seldano.videocall.fcm.FcmHandlerListener
import com.seldano.videocall.fcm.NotificationBundle
import com.seldano.videocall.fcm.VIDEO_CALL_NOTIFICATION_ID
import com.seldano.videocall.fcm.VideocallPush
import com.seldano.videocall.models.Doctor
import com.seldano.videocall.presentation.base.LocaleManagerActivity

import java.util.concurrent.ExecutionException

/**
 * Request code sent with the camera and microphone request; onRequestPermissionsResult does not
 * compare it.
 */
private const val REQUEST_CODE = 1945

/**
 * Both permissions are requested together; areRequestedPermissionsGranted checks the same two.
 */
private val requestedPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO
)

/**
 * Default system ringtone URI, used by each MediaPlayer created in onResume.
 */
private val incomingCallSound: Uri =
    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

class PrecallActivity : LocaleManagerActivity(),
    Repository.DoctorInfoListener,
    Repository.IncomingCallListener,
    VideoCallClient.CancelCallResponseListener, FcmHandlerListener {
    // Created in onResume and stopped and released by the PAUSE and STOP states while it is
    // playing; it is null before the first onResume.
    private var mediaPlayer: MediaPlayer? = null
    // Set by onIncomingCall and never reset here; it gates every ringtone state and blocks the
    // back button.
    var isCallIncoming = false
    // Drives the header animation; it is created in onCreate, and onResume and onPause dereference
    // it with !!.
    var loadingHandler: Handler? = null
    // Step counter for the dot animation; only its value modulo 4 is used, so it keeps growing
    // while the animation runs.
    var loadingStatus: Int = 0
    // Prefix shown before the dots. It starts as the "starting" text, becomes the "calling" text
    // when a professional is assigned, and becomes the "incoming" text when a call arrives.
    var loadingText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.mediquovc_activity_callprelaunch)

        loadingHandler = Handler()
        loadingText = getString(R.string.mediquovc_call_starting_now)
        // Pickup starts disabled; only an assigned professional or onIncomingCall enables it.
        findViewById<AppCompatImageButton>(R.id.btn_pickup_action).isEnabled = false
        if (intent.extras != null) {
            // Only an explicit true under EXTRA_PROFESSIONAL_ASSIGNED enables pickup; a missing
            // key or false leaves the starting state.
            intent.extras?.let { value ->
                if (value.containsKey("EXTRA_PROFESSIONAL_ASSIGNED")
                    && value.getBoolean("EXTRA_PROFESSIONAL_ASSIGNED")
                ) {
                    loadingText = getString(R.string.mediquovc_calling)
                    findViewById<AppCompatImageButton>(R.id.btn_pickup_action).isEnabled = true
                    findViewById<AppCompatImageButton>(R.id.btn_pickup_action).alpha = 1f
                    findViewById<AppCompatImageView>(R.id.btn_pickup_action_icon).alpha = 1f

                    Repository.doctor?.let {
                        setDoctor(it)
                    }
                }
            }
        }
        // Pickup hands over to VideoCallActivity, which reads the session data from Repository,
        // and then closes this screen.
        findViewById<AppCompatImageButton>(R.id.btn_pickup_action).setOnClickListener {
            val resultIntent = Intent(this, VideoCallActivity::class.java)
            resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(resultIntent)
            finish()
        }

        // Hang-up asks the server to cancel; onCancelCallSuccess and onCancelCallFailure both
        // finish, so the screen closes whatever the server answers.
        findViewById<AppCompatImageButton>(R.id.btn_hangup_action).setOnClickListener {
            VideoCallClient.cancelRequestCallCustomer(this)
        }

        // Permissions are requested only when at least one of the two is missing; the answer comes
        // back in onRequestPermissionsResult.
        if (!areRequestedPermissionsGranted()) {
            requestCameraAndMicroPermissions()
        }
        // Fills the doctor views from Repository; a null doctor leaves them unchanged.
        setDoctor(Repository.doctor)
    }

    // Chooses between asking again and sending the user to system settings. Settings are chosen
    // when every entry is denied and the system would show no rationale, which is the case after a
    // permanent refusal. Example: CAMERA granted and RECORD_AUDIO permanently denied gives a map
    // in which the CAMERA entry fails the all check, so the retry dialog appears. If nothing is
    // denied, no dialog is shown.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.any { it == PackageManager.PERMISSION_DENIED }) {
            // Pairs each permission with its result; zip stops at the end of the shorter array.
            val permissionResultsToMap: Map<String, Int> =
                permissions.zip(grantResults.toList()).toMap()

            val openSettingsRequired: Boolean = permissionResultsToMap.isEmpty() ||
                    permissionResultsToMap.all {
                        it.value == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            it.key
                        )
                    }
            if (openSettingsRequired) {
                showOpenSettingsDialog()
            } else {
                showRetryPermissionsDialog()
            }
        }
    }

    override fun onCancelCallSuccess() {
        finish()
    }

    override fun onCancelCallFailure(message: String?) {
        finish()
    }

    // Called when the professional cancels; it clears the doctor, consultation and call id held in
    // Repository before closing.
    override fun onCallCancelledFromProfessional() {
        Repository.doctor = null
        Repository.consultation = null
        Repository.currentVideoCallId = null
        finish()
    }

    // Copies every change into VideoCallClient.preCallActivityForeground, which VideoCallActivity
    // also writes, so that flag holds whichever screen set it last.
    var isActivityOnForeground: Boolean = true
        set(value) {
            field = value
            VideoCallClient.preCallActivityForeground = field
        }

    // Hands a push that reaches this screen to RedirectPushActivity, which logs in and opens the
    // call.
    override fun onVideoCallPushNotificationReceiveInForeground() {
        startActivity(RedirectPushActivity.getIntent(this))
    }

    // Builds and posts the call notification, then finishes this screen, but only when the screen
    // is not in the foreground; in the foreground it does nothing. notificationBundle must be
    // non-null, because its channel is read with !!. The avatar is fetched with Glide's get(),
    // which blocks the calling thread until the image loads or fails.
    override fun loadNotificationAvatar(notificationBundle: NotificationBundle?) {
        if (!isActivityOnForeground) {
            var bitmap: Bitmap? = null
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, notificationBundle?.channel!!)
                    .setContentTitle(FCMHandler.getApplicationName(this))
                    .setSmallIcon(FCMHandler.getNotificationIconResourceId(this))
                    .setColor(ContextCompat.getColor(this, R.color.mediquovc_notification_color))
                    .setAutoCancel(true)
                    .setPriority(if (notificationBundle.priority == NotificationManagerCompat.IMPORTANCE_HIGH) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                    .setContentText(notificationBundle.message)
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(notificationBundle.message)
                    )

            // Tapping the notification opens RedirectPushActivity; NO_HISTORY keeps it off the
            // back stack once the user leaves it.
            val intent = Intent(this, RedirectPushActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }

            // The current time truncated to Int gives each PendingIntent its own request code, so
            // FLAG_UPDATE_CURRENT does not overwrite one made earlier.
            val pendingIntent = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentIntent(pendingIntent)
            val notificationManager = NotificationManagerCompat.from(this)

            // Notification channels exist only from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(notificationManager)
            }

            var notification: Notification
            try {
                // A null imageUrl skips the download, and the notification is posted without a
                // large icon.
                bitmap = if (notificationBundle.imageUrl != null) Glide.with(this)
                    .asBitmap()
                    .load(notificationBundle.imageUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get()
                else
                    null
            } catch (e: InterruptedException) {
                // An interrupted or failed load falls back to a notification without the avatar.
                bitmap = null
                Log.e(PrecallActivity::class.simpleName, "InterruptedException : " + e.message)
            } catch (e: ExecutionException) {
                bitmap = null
                Log.e(PrecallActivity::class.simpleName, "ExecutionException : " + e.message)
            } finally {
                // Both branches post under VIDEO_CALL_NOTIFICATION_ID, replacing any earlier
                // notification with that id, and then close the screen; they differ only in the
                // large icon.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    notification = builder.build()

                    // For high priority, FLAG_INSISTENT repeats the sound until the notification
                    // is cancelled or the notification window is opened.
                    if (notificationBundle.priority == NotificationManagerCompat.IMPORTANCE_HIGH) {
                        notification.flags =
                            notification.flags or Notification.FLAG_INSISTENT
                    }

                    notificationManager.notify(VIDEO_CALL_NOTIFICATION_ID, notification)
                    finish()
                } else {
                    notification = builder.build()

                    if (notificationBundle.priority == NotificationManagerCompat.IMPORTANCE_HIGH) {
                        notification.flags =
                            notification.flags or Notification.FLAG_INSISTENT
                    }

                    notificationManager.notify(VIDEO_CALL_NOTIFICATION_ID, notification)
                    finish()
                }
            }
        }
    }

    // Registers a high-importance channel under a fixed id. The builder posts to
    // notificationBundle.channel, so the notification gets these settings only when the bundle
    // names the same id. Creating a channel that already exists does not add a second one.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(notificationManager: NotificationManagerCompat) {
        val name = "vc_foreground_channel"

        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel =
            NotificationChannel("vc_foreground_channel", name, importance)

        mChannel.description = "notifications for videocall SDK"
        mChannel.enableLights(false)
        mChannel.lightColor = Color.BLUE
        notificationManager.createNotificationChannel(mChannel)
    }

    // Drives the ringtone and does nothing unless a call is incoming. START and RESUME both play
    // the current player. STOP and PAUSE stop and release it, but only while it is playing. Any
    // exception, including the one !! throws on a null player, is printed and dropped.
    private fun setIncomingCallSoundState(state: IncomingSoundState) {
        try {
            if (isCallIncoming) when (state) {
                IncomingSoundState.START -> mediaPlayer?.start()
                IncomingSoundState.RESUME -> mediaPlayer?.start()
                IncomingSoundState.STOP -> if (mediaPlayer?.isPlaying!!) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                }
                IncomingSoundState.PAUSE -> if (mediaPlayer?.isPlaying!!) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //#"Repository.DoctorInfoListener"
    override fun onDoctorInfoUpdated(doctor: Doctor?) {
        // Reads Repository.doctor rather than the argument; setDoctor posts to the UI thread, so
        // this may be called from any thread.
        setDoctor(Repository.doctor)
    }

    //#"Repository.IncomingCallListener"
    override fun onIncomingCall(call: VideocallPush.Videocall?) {
        FCMHandler.setFcmHandlerListener(this)
        // The UI changes run on the main thread, and the isCallIncoming guard means repeated call
        // announcements take effect only once.
        this.runOnUiThread {
            if (!isCallIncoming) {
                isCallIncoming = true
                loadingText = getString(R.string.mediquovc_incoming_calling)
                findViewById<AppCompatImageButton>(R.id.btn_pickup_action).isEnabled = true
                findViewById<AppCompatImageButton>(R.id.btn_pickup_action).alpha = 1f
                findViewById<AppCompatImageView>(R.id.btn_pickup_action_icon).alpha = 1f

                // The camera-state button is retinted to mark the incoming call; below Lollipop a
                // plain background colour is set instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<FloatingActionButton>(R.id.ic_camera_state).backgroundTintList =
                        resources.getColorStateList(
                            R.color.mediquovc_camera_state_background_tint_list,
                            null
                        )
                } else {
                    findViewById<FloatingActionButton>(R.id.ic_camera_state).setBackgroundColor(
                        resources.getColor(R.color.mediquovc_button_green, null)
                    )
                }

                findViewById<TextView>(R.id.lbl_next_call).visibility = View.INVISIBLE
                // setTextAppearance(int) exists only from Android M, so older devices keep the
                // default text styles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById<TextView>(R.id.lbl_doctor_name).setTextAppearance(R.style.MQ_TextAppearance_Large)
                    findViewById<TextView>(R.id.lbl_doctor_speciality).setTextAppearance(R.style.MQ_TextAppearance_xLarge_Accent)
                }

                Repository.doctor?.let {
                    setDoctor(it)
                }

                // START sounds only because isCallIncoming was set just above.
                setIncomingCallSoundState(IncomingSoundState.START)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The Repository listeners added here are removed in onPause, which keeps registration
        // paired with the resumed state.
        FCMHandler.setFcmHandlerListener(this)

        Repository.doctorInfoListeners.add(this)
        Repository.incomingCallListeners.add(this)

        // A new player is created on each resume; RESUME starts it only when a call is already
        // incoming.
        mediaPlayer = MediaPlayer.create(this, incomingCallSound)
        setIncomingCallSoundState(IncomingSoundState.RESUME)
        isActivityOnForeground = true
        // Repaints the header every 300 ms. Step 0 shows all three dots in the first colour, and
        // steps 1 to 3 each switch one more dot to the second colour, so a full cycle takes 4 ×
        // 300 = 1200 ms. The runnable reposts itself until onPause clears the handler.
        loadingHandler!!.post(object : Runnable {
            override fun run() {
                val headerView = findViewById<TextView>(R.id.precall_header)
                var multiDots: String = ""
                when (loadingStatus++ % 4) {
                    0 -> multiDots =
                        "<font color=\"#4a18a2\">.</font><font color=\"#4a18a2\">.</font><font color=\"#4a18a2\">.</font>"
                    1 -> multiDots =
                        "<font color=\"#ffffff\">.</font><font color=\"#4a18a2\">.</font><font color=\"#4a18a2\">.</font>"
                    2 -> multiDots =
                        "<font color=\"#ffffff\">.</font><font color=\"#ffffff\">.</font><font color=\"#4a18a2\">.</font>"
                    3 -> multiDots =
                        "<font color=\"#ffffff\">.</font><font color=\"#ffffff\">.</font><font color=\"#ffffff\">.</font>"
                }
                headerView.text = Html.fromHtml(loadingText + multiDots)

                loadingHandler!!.postDelayed(this, 300)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        isActivityOnForeground = true
    }

    override fun onPause() {
        // The listeners are removed first, so no Repository callback reaches the screen while it
        // pauses; removeCallbacksAndMessages(null) stops the header loop.
        Repository.doctorInfoListeners.remove(this)
        Repository.incomingCallListeners.remove(this)
        super.onPause()
        setIncomingCallSoundState(IncomingSoundState.PAUSE)
        isActivityOnForeground = false
        loadingHandler!!.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        // Marking the screen as in the background lets loadNotificationAvatar post notifications.
        isActivityOnForeground = false
        setIncomingCallSoundState(IncomingSoundState.STOP)
    }

    // Back is ignored while finishing or while a call is incoming. When this is the task root, the
    // host app's return intent is brought to the front, or the launch intent if there is none.
    override fun onBackPressed() {
        if (!isFinishing && !isCallIncoming) {
            super.onBackPressed()

            if (isTaskRoot) {
                //Bring Home Activity visible to user.
                val returnIntent = VideoCallClient.returnIntent
                    ?: packageManager.getLaunchIntentForPackage(packageName)
                returnIntent?.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(returnIntent)
            }
        }
    }

    // True only when both camera and microphone are granted.
    private fun areRequestedPermissionsGranted() =
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    // The dialog cannot be cancelled, so the user must either request the permissions again or
    // close the screen.
    private fun showRetryPermissionsDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.mediquovc_required_permissions_title))
            .setMessage(getString(R.string.mediquovc_required_permissions_repeat_message))
            .setPositiveButton(getString(R.string.mediquovc_required_permissions_repeat_action)) { _, _ ->
                requestCameraAndMicroPermissions()
            }
            .setNegativeButton(getString(R.string.mediquovc_required_permissions_close_videocall_action)) { _, _ ->
                finish()
            }
            .create()
            .show()
    }

    private fun requestCameraAndMicroPermissions() {
        ActivityCompat.requestPermissions(this, requestedPermissions, REQUEST_CODE)
    }

    // Shown after a permanent refusal; the positive button opens this app's settings page and also
    // closes the screen.
    private fun showOpenSettingsDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.mediquovc_required_permissions_title))
            .setMessage(getString(R.string.mediquovc_required_permissions_open_settings_message))
            .setPositiveButton(getString(R.string.mediquovc_required_permissions_open_settings_action)) { _, _ ->
                openSettings()
                finish()
            }
            .setNegativeButton(getString(R.string.mediquovc_required_permissions_close_videocall_action)) { _, _ ->
                finish()
            }
            .create()
            .show()
    }

    // NEW_TASK opens settings in its own task; the package URI selects this app's details page.
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    // Runs on the UI thread, so callers on any thread may use it. A null doctor changes nothing,
    // and the avatar view is hidden when there is no avatar URL.
    private fun setDoctor(doctor: Doctor?) {
        this.runOnUiThread {
            doctor?.let {
                findViewById<TextView>(R.id.lbl_doctor_name).text = doctor.name
                findViewById<TextView>(R.id.lbl_doctor_speciality).text = doctor.speciality
                if (doctor.avatar != null) {
                    Glide
                        .with(this)
                        .load(doctor.avatar)
                        .apply(RequestOptions.circleCropTransform())
                        .into(findViewById<ImageView>(R.id.placeholder_doctor_avatar))
                }
                findViewById<ImageView>(R.id.placeholder_doctor_avatar).visibility =
                    if (doctor.avatar != null) View.VISIBLE else View.GONE
            }
        }
    }
}
