/*
 * Wraps another InstallIdSource and reruns its run() after failures, waiting before each retry by
 * the next entry of retryDelaysSeconds. Retries stop at a permanent error or when no delay is
 * left, and the last error is rethrown. Each retry logs a debug line, plus a retry metric tagged
 * with the network type when requestName is set.
 */
package io.belriza

import android.content.Context
import io.belriza.storage.InstallIdSource
import kotlinx.coroutines.delay

class RetryingTaskRunner(
    private val task: InstallIdSource,
    private val context: Context?,
    private val logger: Logger,
    private val errorClassifier: ErrorClassifier,
    private val requestName: String?,
    private vararg val retryDelaysSeconds: Int
) : InstallIdSource {
    override suspend fun run(): Any {
        return runWithRetry(0)
    }

    private suspend fun runWithRetry(attempt: Int): Any {
        var localAttempt = attempt
        while (true) {
            // Read again before each attempt, so the metric reports the network in use during the
            // attempt that failed; a null context gives UNKNOWN.
            val networkType = context?.run { DeviceInfo.getInstance().getNetworkType(context) } ?: ConnectionType.UNKNOWN
            try {
                return task.run()
            } catch (exception: Throwable) {
                // Retry only while delays remain and the error is not classified as permanent
                if (localAttempt < retryDelaysSeconds.size && !errorClassifier.isPermanent(exception)) {
                    // With delays (1, 5) the task runs at most three times, waiting 1s and then
                    // 5s.
                    delay(1000L * retryDelaysSeconds[localAttempt])
                    if (requestName != null) {
                        logger.publishMetric(
                            MetricType.REQUEST_RETRY.getMetricName(),
                            1.0,
                            MapLoggerFieldsBuilder().with("Request", requestName).with("Network", networkType.toString())
                        )
                    }
                    logger.debug(
                        "Ignoring error and trying again",
                        MapLoggerFieldsBuilder().with("exception", exception).with("task", task.javaClass.getName())
                    )
                    localAttempt++
                } else {
                    // Rethrows the caught exception itself, unwrapped.
                    throw exception
                }
            }
        }
    }
}
