package io.belriza

/**
 * A subscriber's place in a SubscriptionRegistry.
 */
internal fun interface Subscription {
    fun unsubscribe()
}
