/*
 * Builds an inspect event from the current time, tracking parameters derived from the ad response,
 * and the raw inspect bytes. It then sends the event with retry through a freshly opened session.
 */
package io.privonor.wave

import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.inspect.service.v1.InspectEvent
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import okio.ByteString

class InspectEventReporter(
    private val trackingParameterProvider: TrackingParametersFactory,
    private val inspectServiceClient: AdSessionService,
    private val headers: HeaderProvider,
) {
    fun reportInspectEvent(
        adResponse: RequestAdResponse,
        trackingInfo: TrackingInfo,
        inspectData: ByteArray,
        onSuccess: () -> Unit,
        onError: (error: Exception) -> Unit
    ) {
        val event = InspectEvent(
            Clock.now(),
            trackingParameterProvider.createFromAdResponse(adResponse, trackingInfo),
            ByteString.of(*inspectData)
        )

        // A new session is opened on every call and combined with the current headers.
        val callOptions = CallOptionsFactory.create(inspectServiceClient.openSession(), headers.build())

        // onSuccess is wrapped so that the result value is dropped, while onError is passed
        // straight through.
        InspectRequest.create(event, callOptions).withRetry().enqueue(
            onSuccess = {
                onSuccess()
            },
            onError = onError
        )
    }
}
