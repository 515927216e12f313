package com.seldano.mdsecure

import android.content.Context
import android.content.pm.ApplicationInfo
import com.seldano.mdsecure.debugging.MDSecureRuntimeDebuggingInspector
import com.seldano.mdsecure.sharedpref.preference.SharedPreferencesHelper
import com.seldano.videocall.Repository
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MDSecureTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun storedValuesAreReadBackAfterARestartAndClearRemovesThem() {
        SharedPreferencesHelper.init(context)
        // Nothing held in memory, as in a new process.
        Repository.installationGuid = null
        Repository.consultation = null
        SharedPreferencesHelper.put("installation_guid", "guid-1")
        SharedPreferencesHelper.put("consultation_id", 7)
        SharedPreferencesHelper.put("consultation_assigned_at", 1000L)

        SharedPreferencesHelper.init(context)
        assertEquals("guid-1", Repository.installationGuid)
        assertEquals(7, Repository.consultation?.id)
        assertEquals(1000L, Repository.consultation?.assignedAt?.time)

        SharedPreferencesHelper.clear("installation_guid")
        SharedPreferencesHelper.clear("consultation_id")
        assertNull(Repository.installationGuid)
        assertNull(Repository.consultation)
    }

    @Test
    fun fridaIsDetectedWhileItsPortIsHeld() {
        assertFalse(MDSecureReverseEngineeringDetector.detectFridaSoftware(context))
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
