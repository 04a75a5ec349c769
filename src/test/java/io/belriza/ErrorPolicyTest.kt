/*
 * Checks which failures each error policy treats as recoverable and what retry delay it gives,
 * plus how AttributionException handles an HTTP 401. Many cases wrap the exception under test
 * inside another one as its cause, which shows that the policies look through the cause chain.
 */
package io.belriza

import android.system.ErrnoException
import android.system.OsConstants
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ErrorPolicyTest {
    /**
     * The cause defaults to null, so the exception carries only its status code.
     */
    private fun http(status: Int, cause: Throwable? = null) = HttpStatusException(status, cause)

    @Test
    fun defaultPolicy() {
        val policy = DefaultErrorPolicy.getInstance()
        assertTrue(policy.isRecoverable(http(500)))
        assertFalse(policy.isRecoverable(HttpException(IOException())))
        // For the default policy, a JSONException as the cause counts as recoverable, while an
        // IOException as the cause does not.
        assertTrue(policy.isRecoverable(RuntimeException(JSONException("bad"))))
        assertFalse(policy.isRecoverable(RuntimeException(IOException())))
        assertEquals(0.0, policy.retryDelay(http(503)), 0.0)
    }

    @Test
    fun httpPolicyRecoversFromClientErrorsAndDelaysServerErrors() {
        val policy = HttpErrorPolicy.getInstance()
        assertTrue(policy.isRecoverable(http(404)))
        // Client errors such as 404 are recoverable, while 500 and redirects such as 302 are not.
        assertFalse(policy.isRecoverable(http(500)))
        assertFalse(policy.isRecoverable(http(302)))
        assertFalse(policy.isRecoverable(HttpException(IOException())))
        assertTrue(policy.isRecoverable(JSONException("bad")))
        // A 429 status found as the cause of an IOException is enough to make it recoverable.
        assertTrue(policy.isRecoverable(IOException(http(429))))
        assertFalse(policy.isRecoverable(IOException()))

        val delay = policy.retryDelay(RuntimeException(http(503)))
        // A wrapped 503 gets a delay above 0 and below 300000 ms, while other failures get 0.
        assertTrue(delay > 0 && delay < 300_000)
        assertEquals(0.0, policy.retryDelay(http(404)), 0.0)
        assertEquals(0.0, policy.retryDelay(IOException()), 0.0)
    }

    @Test
    fun networkPolicyRecoversWhenTheNetworkIsUnreachable() {
        val policy = NetworkErrorPolicy.getInstance()
        assertTrue(policy.isRecoverable(UnknownHostException()))
        assertTrue(policy.isRecoverable(IOException(ConnectException())))
        assertTrue(policy.isRecoverable(IOException(ErrnoException("connect", OsConstants.ENETUNREACH))))
        assertTrue(policy.isRecoverable(JSONException("bad")))
        assertFalse(policy.isRecoverable(IOException()))
        // another errno stops the search, even above an unknown host
        val refused = ErrnoException("connect", OsConstants.ECONNREFUSED, UnknownHostException())
        assertFalse(NetworkErrorPolicy.isNetworkUnreachable(refused))
    }

    @Test
    fun attributionExceptionTellsAnInvalidTokenApart() {
        val invalidToken = AttributionException(RuntimeException(http(401)))
        assertTrue(invalidToken.wasApiTokenInvalid())
        assertEquals(HttpStatusException.formatMessage("Attribution can not be performed with an invalid API token."), invalidToken.message)

        // A 500 that wraps a 401 does not count as an invalid token, and its message is the
        // generic one.
        val serverError = AttributionException(http(500, http(401)))
        assertFalse(serverError.wasApiTokenInvalid())
        assertEquals("Attribution post request failed", serverError.message)
    }
}
