/*
 * Holds a stored event with its row id and sequence number, taking its time from the wrapped event
 * data.
 */
package io.belriza

import io.belriza.model.EventData
import java.util.Date
import java.util.UUID

abstract class StorableEvent(
    val id: Long,
    val eventId: UUID,
    val event: EventData,
    val sequenceNumber: Long
) {
    /**
     * A getter, so each read returns the wrapped event's current time.
     */
    val happenedAt: Date get() = event.happenedAt

    override fun toString(): String {
        return "StorableEvent(id=$id, eventId=$eventId, event=$event, happenedAt=$happenedAt, sequenceNumber=$sequenceNumber)"
    }
}
