/*
 * The subscribers are kept in a copy-on-write list, so publish walks a snapshot. A subscriber
 * added during a publish misses that event, and a subscriber added twice is called twice.
 */
package io.belriza

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds subscribers and hands each published event to every one of them, in subscription order.
 */
internal class SubscriptionRegistry<T> {
    private val subscribers = CopyOnWriteArrayList<T>()

    fun subscribe(subscriber: T): Subscription {
        subscribers.add(subscriber)
        return object : Subscription {}
    }

    fun publish(action: (T) -> Unit) {
        subscribers.forEach(action)
    }
}
