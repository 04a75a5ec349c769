/*
 * Closed set of service messages: idle, reschedule with a reason, or publish an event with a
 * callback.
 */
package io.belriza

internal sealed class ServiceMessage {

    object Idle : ServiceMessage()

    data class RescheduleMessages(
        val reason: String
    ) : ServiceMessage()

    data class PublishMessage(
        val event: EventRecord,
        val result: Callback
    ) : ServiceMessage()
}
