package com.seldano.mdsecure

import android.app.ActivityManager
import android.content.Context
import java.net.ServerSocket
import java.net.SocketException

internal object MDSecureReverseEngineeringDetector {

    /**
     * Port used by Frida.
     */
    private const val FRIDA_PORT = 27042

    /**
     * Frida server process name.
     */
    private const val FRIDA_PROCESS_NAME = "frida-server"

    /**
     * Detects Frida reverse engineering software.
     */
    fun detectFridaSoftware(context: Context): Boolean {
        // The port check runs first; the process list is scanned only when the port is free.
        return isFridaPortInUse() || isFridaServerProcessRunning(context)
    }

    /**
     * Returns if Frida port is in use.
     */
    private fun isFridaPortInUse(): Boolean {
        // Stays true unless binding the port succeeds; a SocketException means something already
        // holds it.
        var isPortInUse = true
        try {
            ServerSocket(FRIDA_PORT).close()
            isPortInUse = false
        } catch (e: SocketException) {
        }
        return isPortInUse
    }

    /**
     * Validate if Frida server process is running in the device.
     */
    private fun isFridaServerProcessRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo: ActivityManager.RunningAppProcessInfo in activityManager.runningAppProcesses) {
            // Substring match, so any process name containing frida-server counts.
            if (processInfo.processName.contains(FRIDA_PROCESS_NAME)) {
                return true
            }
        }
        return false
    }
}
