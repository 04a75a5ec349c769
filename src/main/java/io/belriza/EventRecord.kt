/*
 * Gives stored events value equality: two records are equal only when id, event id, event data and
 * sequence number all match, so they compare and hash by content.
 */
package io.belriza

import io.belriza.model.EventData
import java.util.UUID

internal class EventRecord constructor(
    id: Long = -1,
    eventId: UUID,
    event: EventData,
    sequenceNumber: Long = -1
) : StorableEvent(id, eventId, event, sequenceNumber) {

    override fun equals(other: Any?): Boolean {
        if (other !is EventRecord) {
            return false
        }
        return id == other.id && eventId == other.eventId && event == other.event && sequenceNumber == other.sequenceNumber
    }

    override fun hashCode(): Int {
        // Hashes the same four fields that equals compares, so equal records get equal hashes.
        return (((id.hashCode() * 31 + eventId.hashCode()) * 31 + event.hashCode()) * 31 + sequenceNumber.hashCode())
    }
}
