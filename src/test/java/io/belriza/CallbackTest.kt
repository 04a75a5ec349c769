/*
 * Runs under Robolectric and checks two callback helpers. OnceCallback must pass on only the first
 * outcome. SerializedCallbackInvoker must run tasks and wrapped callbacks one after another on a
 * single thread that is not the test's own.
 */
package io.belriza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private class Recorder(private val latch: CountDownLatch? = null) : Callback {
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val threads: MutableList<Thread> = Collections.synchronizedList(mutableListOf())

        override fun resolve(payload: Any?) = record("resolve $payload")
        override fun reject(exception: Throwable) = record("reject ${exception.message}")

        private fun record(call: String) {
            calls.add(call)
            threads.add(Thread.currentThread())
            // Counting down after recording lets the test wait for exactly the expected number of
            // calls.
            latch?.countDown()
        }
    }

    @Test
    fun onceCallbackPassesOnlyTheFirstOutcome() {
        val resolved = Recorder()
        OnceCallback(resolved).apply { resolve("a"); reject(RuntimeException("b")); resolve("c") }
        assertEquals(listOf("resolve a"), resolved.calls)

        val rejected = Recorder()
        OnceCallback(rejected).apply { reject(RuntimeException("b")); resolve("a") }
        assertEquals(listOf("reject b"), rejected.calls)
    }

    @Test
    fun invokerRunsPostedWorkAndWrappedCallbacksInOrderOnItsThread() {
        val latch = CountDownLatch(2)
        val recorder = Recorder(latch)
        val invoker = SerializedCallbackInvoker()
        val order: MutableList<String> = Collections.synchronizedList(mutableListOf())

        // The 50 ms sleep gives later work a chance to overtake this task if tasks were not run in
        // order.
        invoker.execute({ order.add("first"); Thread.sleep(50) }, TaskOptions())
        val wrapped = invoker.wrap(recorder)
        wrapped.resolve("payload")
        invoker.post { order.add("second") }
        wrapped.reject(RuntimeException("failure"))

        // The latch counts only the two callback calls. "second" was posted before the reject, so
        // running in order guarantees it has already happened by then.
        assertEquals(true, latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("first", "second"), order)
        assertEquals(listOf("resolve payload", "reject failure"), recorder.calls)
        // Both callback calls ran on the same thread, and that thread is not the test's own.
        assertEquals(1, recorder.threads.toSet().size)
        assertNotSame(Thread.currentThread(), recorder.threads[0])
    }
}
