/*
 * Adds three ways of reading a value to the blocking Future: a suspending await, a suspending wait
 * that gives null when the timeout passes, and a callback. Values are untyped, so callers cast
 * them.
 */
package io.belriza

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A Future that can also be awaited from a coroutine, or report to a callback.
 */
internal interface AsyncFuture : Future<Any?> {
    suspend fun await(): Any?

    /**
     * Null when the value is not there within the timeout.
     */
    @Throws(ExecutionException::class)
    suspend fun awaitOrNull(timeout: Long, timeoutUnit: TimeUnit): Any?

    fun registerCallback(callback: Callback)
}
