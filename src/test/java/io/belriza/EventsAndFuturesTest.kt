/*
 * Checks AdImpression names and setters, equality of EventRecord and ServiceMessage,
 * TransformingFuture, and the default limit of BatchFetcher. The futures are driven by a
 * CompletedFuture adapter around a CompletableFuture. Suspend functions run through runSuspend,
 * which works only when nothing actually suspends.
 */
package io.belriza

import io.belriza.model.EventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class EventsAndFuturesTest {

    @Test
    fun adImpressionStoresTheEncodedUnitName() {
        val revenue = Money(1.99, "USD")
        val impression = AdImpression(AdUnit.RewardedInterstitial, "request-1")
            .setNetwork("network").setPlacement("home").setRevenue(revenue)
        // Enum units become lowercase snake-case names: RewardedInterstitial gives
        // "rewarded_interstitial" and AppOpen gives "app_open". A plain string such as "my_unit"
        // is kept as given.
        assertEquals("rewarded_interstitial", impression.unitName)
        assertEquals("request-1", impression.requestId)
        assertEquals("home", impression.placement)
        assertSame(revenue, impression.revenue)
        // The setters return the impression so calls can be chained, and passing null clears the
        // network.
        assertNull(impression.setNetwork(null).network)
        assertEquals("my_unit", AdImpression("my_unit", "request-2").unitName)
        assertEquals("app_open", AdImpression(AdUnit.AppOpen, "r").unitName)
    }

    @Test
    fun eventRecordsAreEqualOnAllFourFields() {
        val event = EventData(Date(5_000))
        val eventId = UUID.randomUUID()
        val record = EventRecord(1, eventId, event, 2)
        assertEquals(record, EventRecord(1, eventId, event, 2))
        assertEquals(record.hashCode(), EventRecord(1, eventId, event, 2).hashCode())
        assertNotEquals(record, EventRecord(9, eventId, event, 2))
        assertNotEquals(record, EventRecord(1, eventId, event, 3))
        // Leaving out the id gives -1, and happenedAt is taken from the wrapped EventData.
        assertEquals(-1L, EventRecord(eventId = eventId, event = event).id)
        assertEquals(Date(5_000), record.happenedAt)

        val callback = object : Callback {
            override fun resolve(payload: Any?) {}
            override fun reject(exception: Throwable) {}
        }
        // PublishMessage compares by value, so equal records with the same callback make equal
        // messages.
        assertEquals(
            ServiceMessage.PublishMessage(record, callback),
            ServiceMessage.PublishMessage(EventRecord(1, eventId, event, 2), callback)
        )
    }

    /**
     * All plain Future methods go to the CompletableFuture. awaitOrNull ignores its timeout and
     * returns the current value or null, so it never waits.
     */
    private class CompletedFuture(private val future: CompletableFuture<Any?>) : AsyncFuture, Future<Any?> by future {
        override suspend fun await(): Any? = future.get()
        override suspend fun awaitOrNull(timeout: Long, timeoutUnit: TimeUnit): Any? = future.getNow(null)
        override fun registerCallback(callback: Callback) {
            // For completeExceptionally(error), the error arrives as it is. Its cause is null, so
            // the elvis passes the error itself, which matches the rejected list checked below.
            future.whenComplete { value, error -> if (error != null) callback.reject(error.cause ?: error) else callback.resolve(value) }
        }
    }

    private fun <T> runSuspend(block: suspend () -> T): T {
        var result: Result<T>? = null
        // The continuation stores the result only when the block finishes. A block that really
        // suspends leaves result null, and then the !! throws.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!.getOrThrow()
    }

    @Test
    fun transformingFutureTransformsEveryWayOfReadingTheValue() {
        val transformed = mutableListOf<Any?>()
        val doubler = Transformer { value -> transformed.add(value); (value as Int) * 2 }
        val source = CompletableFuture<Any?>()
        val future = TransformingFuture(CompletedFuture(source), doubler)

        // Before the source completes, awaitOrNull gives null without calling the transformer.
        assertNull(runSuspend { future.awaitOrNull(1, TimeUnit.MILLISECONDS) })
        assertTrue(transformed.isEmpty())
        val results = mutableListOf<Any?>()
        future.registerCallback(object : Callback {
            override fun resolve(payload: Any?) { results.add(payload) }
            override fun reject(exception: Throwable) { results.add(exception) }
        })
        assertFalse(future.isDone)

        source.complete(21)
        assertTrue(future.isDone)
        assertEquals(listOf<Any?>(42), results)
        assertEquals(42, future.get())
        assertEquals(42, future.get(1, TimeUnit.SECONDS))
        assertEquals(42, runSuspend { future.await() })
        assertEquals(42, runSuspend { future.awaitOrNull(1, TimeUnit.SECONDS) })
        // Each of the five reads after completion (callback, both gets, await and awaitOrNull) ran
        // the transformer on 21, so its result is not cached.
        assertEquals(List(5) { 21 }, transformed)
    }

    @Test
    fun transformingFuturePassesFailuresAndCancellationThrough() {
        val failing = CompletableFuture<Any?>()
        val rejected = mutableListOf<Throwable>()
        TransformingFuture(CompletedFuture(failing)) { throw AssertionError("not called") }.registerCallback(object : Callback {
            override fun resolve(payload: Any?) {}
            override fun reject(exception: Throwable) { rejected.add(exception) }
        })
        val error = IllegalStateException("failed")
        failing.completeExceptionally(error)
        // The transformer is never called for a failure, and the original exception reaches
        // reject.
        assertEquals(listOf<Throwable>(error), rejected)

        val pending = CompletableFuture<Any?>()
        val future = TransformingFuture(CompletedFuture(pending)) { it }
        // Cancelling the transforming future also cancels the source future.
        assertTrue(future.cancel(true))
        assertTrue(future.isCancelled)
        assertTrue(pending.isCancelled)
    }

    @Test
    fun batchFetcherDefaultsTheLimitAndRejectsSuperCalls() {
        val limits = mutableListOf<Int>()
        val fetcher = object : BatchFetcher {
            override suspend fun insert(event: Any?) = 0L
            override suspend fun insertAll(events: MutableList<Any>?) = null
            override suspend fun markSent(ids: MutableList<Long>?) = Unit
            override suspend fun deleteById(id: Long) = Unit
            override suspend fun fetchNextBatchAndMark(limit: Int): MutableList<Any> {
                limits.add(limit)
                return mutableListOf()
            }
            override fun close() {}
        }
        val continuation = Continuation<List<Any>>(EmptyCoroutineContext) {}
        // The mask 1 marks limit as left out, so the default of 100 is used, while mask 0 passes
        // 7. A non-null last argument means a super call with defaults, which throws
        // UnsupportedOperationException.
        BatchFetcher.DefaultImpls.fetchNextBatchAndMark(fetcher, 7, continuation, 1, null)
        BatchFetcher.DefaultImpls.fetchNextBatchAndMark(fetcher, 7, continuation, 0, null)
        assertEquals(listOf(100, 7), limits)
        assertThrows(UnsupportedOperationException::class.java) {
            BatchFetcher.DefaultImpls.fetchNextBatchAndMark(fetcher, 7, continuation, 0, Any())
        }
    }
}
