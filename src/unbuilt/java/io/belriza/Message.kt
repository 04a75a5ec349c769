/*
 * Defines a closed set of messages: a singleton Stop, and an EventMessage that wraps one
 * EventPayload and compares by that payload. asEventMessage lets a receiver get the payload
 * carrier without a type check.
 */
package io.belriza

internal sealed class Message {
    /**
     * Stop is an object, so every stop signal is the same instance and can be compared by
     * identity.
     */
    object Stop : Message()

    class EventMessage(
        val event: EventPayload
    ) : Message() {
        /**
         * Equality and hash depend only on event, so messages with equal payloads compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventMessage) return false
            if (event != other.event) return false
            return true
        }

        override fun hashCode(): Int {
            return event.hashCode()
        }

        override fun toString(): String {
            return "EventMessage(event=$event)"
        }
    }


    /**
     * Stop yields null.
     */
    fun asEventMessage(): EventMessage? = when (this) {
        is EventMessage -> this
        else -> null
    }
}
