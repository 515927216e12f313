package com.seldano.mdsecure.debugging

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Debug
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

internal object MDSecureRuntimeDebuggingInspector {

    /**
     * Validates if a debugger is attached or the app is debuggable.
     */
    fun tamperingDebuggerInspectMatch(context: Context): Boolean {
        // Checks only run for the release build variant
        var flag = "release".equals("release", ignoreCase = true)
        if (flag) {
            // Short-circuits: /proc is read only when neither an attached debugger nor the
            // debuggable flag is found.
            flag = isDebuggerAttached() || isDebuggable(context) || isTraced()
        }
        return flag
    }

    /**
     * 1 - Your app is running within a debugger.
     * (Presence of an attached debugger during runtime).
     */
    private fun isDebuggerAttached(): Boolean {
        return Debug.isDebuggerConnected()
    }

    /**
     * 2 - If Your app has the isDebuggable flag stored in its runtime application settings.
     */
    private fun isDebuggable(context: Context): Boolean {
        val applicationFlags: Int =
            context.applicationContext.applicationInfo.flags and FLAG_DEBUGGABLE
        return applicationFlags != 0
    }

    /**
     * 3 - Read the TracerPid in /proc/self/status.
     * If this has a non-zero value – the debugger must be attached.
     */
    @Suppress("LoggingWithoutCondition")
    private fun isTraced(): Boolean {
        val TracerPid = "TracerPid"
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(
                InputStreamReader(
                    FileInputStream("/proc/self/status")
                ),
                1000
            )

            var line: String
            while (reader.readLine().also { line = it } != null) {
                if (line.length > TracerPid.length) {
                    if (line.substring(0, TracerPid.length).equals(TracerPid, ignoreCase = true)) {
                        // The +1 skips the colon, so "TracerPid:\t0" yields "0". Decode also
                        // accepts hex and octal forms, and any tracer pid above zero means a
                        // tracer is attached.
                        if (Integer.decode(line.substring(TracerPid.length + 1).trim { it <= ' ' }) > 0) {
                            return true
                        }
                        // Only the first TracerPid line is checked; a zero value ends the scan.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Read or parse failures are logged and treated as not traced.
            e.printStackTrace()
        } finally {
            reader?.close()
        }
        return false
    }
}
