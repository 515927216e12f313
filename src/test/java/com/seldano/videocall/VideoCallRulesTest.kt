/*
 * Robolectric tests for two parts of the video-call module. The first is Result: of turns a value,
 * a null or a thrown exception into Success or Failure, and map, flatMap and fold chain over it.
 * The second is Repository.consultation, which is persisted with SharedPreferencesHelper. The
 * persistence test clears the in-memory field by reflection, so the getter has to rebuild the
 * consultation from the stored copy.
 */
package com.seldano.videocall

import org.robolectric.RuntimeEnvironment
import com.seldano.mdsecure.sharedpref.preference.SharedPreferencesHelper
import com.seldano.videocall.api.ConsultationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VideoCallRulesTest {

    @Test
    fun resultOfCountsNullAndThrowsAsFailuresAndFlatMapStopsAtTheFirstFailure() {
        assertEquals(5, (Result.of { 5 } as Result.Success).value)
        assertFalse(Result.of<Int> { null }.isSuccess)
        val thrown = IOException("offline")
        assertSame(thrown, (Result.of<Int> { throw thrown } as Result.Failure).exception)
        assertFalse(Result.of<Int>(Exception()).isSuccess)

        // 2 becomes 20 through flatMap and then 21 through map. fold takes the success branch, so
        // a -1 would mean the chain failed somewhere.
        val chained = Result.of { 2 }.flatMap { Result.of { it * 10 } }.map { it + 1 }
        assertEquals(21, chained.fold({ it }, { -1 }))
        var called = false
        val stopped = Result.of<Int> { throw thrown }.flatMap { called = true; Result.of { it } }
        assertFalse(called)
        assertSame(thrown, (stopped as Result.Failure).exception)
    }

    @Test
    fun aPersistedConsultationComesBackWithItsAbsentDatesAbsent() {
        SharedPreferencesHelper.init(RuntimeEnvironment.getApplication())
        Repository.consultation = ConsultationResponse.Consultation(7, "assigned", "gp-ana-lopez", "room-1", null, Date(1000), null, null)
        forgetInMemory()
        val restored = Repository.consultation!!
        assertEquals(7, restored.id)
        assertEquals("room-1", restored.roomId)
        assertNull(restored.customerHash)
        assertEquals(Date(1000), restored.assignedAt)
        assertNull(restored.cancelledAt)
        assertNull(restored.finishedAt)

        // Setting null must also clear the stored copy. Otherwise the reload after forgetInMemory
        // would bring the consultation back.
        Repository.consultation = null
        forgetInMemory()
        assertNull(Repository.consultation)
    }

    /** What a new process sees: only what was persisted. */
    private fun forgetInMemory() {
        // The field is static, so set takes a null receiver. Nulling it leaves only the persisted
        // copy for the next read.
        Repository::class.java.getDeclaredField("consultation").apply { isAccessible = true }.set(null, null)
    }
}
