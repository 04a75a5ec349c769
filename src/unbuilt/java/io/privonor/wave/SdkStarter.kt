/*
 * Runs SDK startup as one synchronous call. Log capture and crash reporting start first.
 * Constants, the native library and publisher metadata are prepared next, and the remaining
 * injected services are then refreshed, connected or started in a fixed order.
 */
package io.privonor.wave

import io.privonor.wave.mediation.MediationInitializer
import io.privonor.wave.repo.BillingRepository

internal class SdkStarter(
    private val activityLifecycleNotifier: ActivityLifecycleNotifier,
    private val metadataRepository: MetadataRepository,
    private val mediationInitializer: MediationInitializer,
    private val billingRepository: BillingRepository,
    private val eventTrackingRepository: AdEventTracker,
    private val configRepository: ConfigRepository,
    private val inspectService: InspectService,
    private val loggerService: LoggerService,
    private val appOpenListener: AppOpenListener,
    private val appOpenEventService: AppOpenEventService,
    private val googlePlayServicesDataProvider: GooglePlayServicesDataProvider,
    private val serverLogService: ServerLogService,
    private val logcatLogger: LogcatLogger,
    private val sentryLogger: SentryLogger,
    private val nativeLibraryLoader: NativeLibraryLoader,
) {
    /**
     * The publisher id may be null; it is passed unchanged only to the metadata repository.
     */
    operator fun invoke(publisherId: String?) {
        // Start capturing logs to logcat(local) and send them to the server
        logcatLogger.start()
        serverLogService.start()
        // Start capturing crashes and send them to Sentry
        sentryLogger.start()

        // These steps come after the loggers start, so any output from the remaining startup
        // happens while capture is already running.
        SdkConstants.init()
        nativeLibraryLoader.load()
        metadataRepository.load(publisherId)

        googlePlayServicesDataProvider.refresh()
        activityLifecycleNotifier.start()
        // The mediation initializer is itself callable and is invoked directly, without a named
        // method.
        mediationInitializer()
        configRepository.refresh()
        billingRepository.connect()
        eventTrackingRepository.start()
        inspectService.start()
        loggerService.start()
        appOpenListener.start()
        appOpenEventService.start()
    }
}
