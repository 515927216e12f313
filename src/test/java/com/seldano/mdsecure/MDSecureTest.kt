/*
 * Robolectric tests for two checks in the mdsecure library. The reverse-engineering detector must
 * answer false until a server socket on port 27042 is open. The debugging inspector must answer
 * false until the app's ApplicationInfo has FLAG_DEBUGGABLE. Each test asserts the negative case
 * first, so the positive answer can only come from the state the test sets.
 */
package com.seldano.mdsecure

import android.content.Context
import android.content.pm.ApplicationInfo
import com.seldano.mdsecure.debugging.MDSecureRuntimeDebuggingInspector
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MDSecureTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fridaIsDetectedWhileItsPortIsHeld() {
        assertFalse(MDSecureReverseEngineeringDetector.detectFridaSoftware(context))
        // use closes the socket when the block ends, which frees the port for tests that run later
        // in the same JVM.
        ServerSocket(27042).use {
            assertTrue(MDSecureReverseEngineeringDetector.detectFridaSoftware(context))
        }
    }

    @Test
    fun debuggableApplicationIsReported() {
        assertFalse(MDSecureRuntimeDebuggingInspector.tamperingDebuggerInspectMatch(context))
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(MDSecureRuntimeDebuggingInspector.tamperingDebuggerInspectMatch(context))
    }
}
