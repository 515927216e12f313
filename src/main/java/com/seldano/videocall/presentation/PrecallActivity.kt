package com.seldano.videocall.presentation

import android.Manifest
import android.media.RingtoneManager
import android.net.Uri

/**
 * Matches the permission result to this request when it comes back.
 */
private const val REQUEST_CODE = 1945

private val requestedPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO
)

private val incomingCallSound: Uri =
    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
