/*
 * Checks DeferredCallbacks and DeferredValue. DeferredCallbacks queues callbacks until flush marks
 * it ready and then runs later callbacks at once. DeferredValue runs actions once a value has been
 * set, counting null as a value. reset returns DeferredCallbacks to the queuing state and by
 * default drops what is queued.
 */
package io.privonor.wave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeferredTest {

    @Test
    fun callbacksWaitForFlushAndRunAtOnceAfterIt() {
        val calls = mutableListOf<String>()
        val deferred = DeferredCallbacks()
        deferred.whenReady { calls.add("queued") }
        assertTrue(calls.isEmpty())
        deferred.flush()
        assertTrue(deferred.isReady)
        deferred.whenReady { calls.add("direct") }
        // A second flush does not run the callbacks that already ran.
        deferred.flush()
        assertEquals(listOf("queued", "direct"), calls)
    }

    @Test
    fun resetQueuesAgainAndMayKeepTheQueue() {
        val calls = mutableListOf<String>()
        val deferred = DeferredCallbacks()
        deferred.whenReady { calls.add("dropped") }
        // A plain reset drops "dropped"; reset(removeAllCallbacks = false) keeps "kept" queued but
        // still makes the object not ready.
        deferred.reset()
        deferred.whenReady { calls.add("kept") }
        deferred.reset(removeAllCallbacks = false)
        assertFalse(deferred.isReady)
        deferred.flush()
        assertEquals(listOf("kept"), calls)

        // After a reset from the ready state, callbacks queue again until the next flush.
        deferred.reset()
        deferred.whenReady { calls.add("after reset") }
        assertEquals(listOf("kept"), calls)
        deferred.flush()
        assertEquals(listOf("kept", "after reset"), calls)
    }

    @Test
    fun deferredValueRunsActionsOnceSetEvenWithNull() {
        val seen = mutableListOf<String?>()
        val value = DeferredValue<String?>()
        value.whenSet { seen.add("pending $it") }
        // Setting null counts as set, so the pending action runs with null. Setting a new value
        // does not run earlier actions again, and later whenSet calls see the latest value.
        value.setValue(null)
        value.whenSet { seen.add("direct $it") }
        value.setValue("second")
        value.whenSet { seen.add("latest $it") }
        assertEquals(listOf("pending null", "direct null", "latest second"), seen)
    }
}
