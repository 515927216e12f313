/*
 * Checks whether this app's own process is listed by ActivityManager at foreground importance; a
 * null process list counts as not foreground.
 */
package com.seldano.videocall.extensions

import android.app.ActivityManager
import android.content.Context

fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningProcesses = activityManager.runningAppProcesses ?: return false

    return runningProcesses.any { it.processName == packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
}
