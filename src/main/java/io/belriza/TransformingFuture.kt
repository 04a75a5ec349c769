/*
 * Wraps an AsyncFuture so each value it delivers passes through a Transformer. Blocking get,
 * suspending await, awaitOrNull and registered callbacks all transform the wrapped result.
 * Cancellation, status queries and rejections pass straight through unchanged.
 */
package io.belriza

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class TransformingFuture(private val wrapped: AsyncFuture, private val transformer: Transformer) :
    AsyncFuture {
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): Any? {
        return transformer.transform(wrapped.get())
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): Any? {
        return transformer.transform(wrapped.get(timeout, unit))
    }

    override suspend fun await(): Any? {
        return transformer.transform(wrapped.await())
    }

    @Throws(ExecutionException::class)
    override suspend fun awaitOrNull(timeout: Long, timeoutUnit: TimeUnit): Any? {
        // A null from the wrapped future, whether from a timeout or a null value, is returned as
        // null without calling the transformer.
        val result = wrapped.awaitOrNull(timeout, timeoutUnit)
        result?.let {
            return transformer.transform(it)
        }
        return null
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return wrapped.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return wrapped.isCancelled
    }

    override fun isDone(): Boolean {
        return wrapped.isDone
    }

    override fun registerCallback(callback: Callback) {
        wrapped.registerCallback(object : Callback {
            override fun resolve(value: Any?) {
                // The transformer runs inside resolve, on whatever thread the wrapped future
                // resolves from; an exception it throws propagates to that caller rather than to
                // reject.
                callback.resolve(transformer.transform(value))
            }

            override fun reject(exception: Throwable) {
                callback.reject(exception)
            }
        })
    }
}
