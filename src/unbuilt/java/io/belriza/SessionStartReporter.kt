/*
 * Reports an app start in two steps. publishStart publishes a session start event right away, then
 * queues SessionStartWorker with the same session id, duration and date. The worker waits for the
 * update info future. It publishes an install event for a fresh install and only logs the previous
 * version code after an update. It returns false when the future yields null and true otherwise.
 */
package io.belriza

import io.belriza.internal.AppEventType
import io.belriza.internal.AppUpdateInfo
import io.belriza.internal.InstallIdSource
import java.util.Date

internal class SessionStartReporter(private val sdk: BaseBelriZaSdk, private val sessionManager: SdkLifecycleListener, private val startEvent: BelriZa.AppStartInfo, private val applicationVersionUpdateInfoFuture: AsyncFuture, private val logger: Logger) {
    fun publishStart() {
        val sessionId = sessionManager.getSessionToken(sdk)
        val durationMillis = startEvent.durationMillis
        val startDate = startEvent.startDate
        // The start event is published before the job is queued, so it never waits on the update
        // info future.
        sdk.publishEvent(SessionStartEvent(sessionId, durationMillis, TimeUnitGroup.MILLISECONDS, startDate))
        sdk.runJob(SessionStartWorker(sdk, applicationVersionUpdateInfoFuture, sessionId, durationMillis, startDate, logger))
    }

    internal class SessionStartWorker(private val sdk: BaseBelriZaSdk, private val applicationVersionUpdateInfoFuture: AsyncFuture, private val sessionId: String, private val startTimeMillis: Double, private val happenedAt: Date, private val logger: Logger) : InstallIdSource {
        override suspend fun execute(): Boolean {
            // A null result ends the job with false, and any non-AppUpdateInfo value makes the
            // cast throw.
            val updateInfo = applicationVersionUpdateInfoFuture.await() as AppUpdateInfo? ?: return false
            when (updateInfo.eventType) {
                // startTimeMillis carries the start duration passed from publishStart, in
                // milliseconds.
                AppEventType.INSTALLED_APP -> sdk.publishEvent(AppInstalledEvent(sessionId, startTimeMillis, TimeUnitGroup.MILLISECONDS, happenedAt))
                AppEventType.UPDATED_APP -> {
                    val previousVersion = updateInfo.previousVersion.version
                    // Updates produce only this log line and no published event.
                    logger.info("App was updated", MapLoggerFieldsBuilder().with("previous_app_version_code", previousVersion))
                }
                else -> { }
            }
            // Any non-null info returns true, including event types that take no action.
            return true
        }
    }
}
