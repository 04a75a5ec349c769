package io.belriza

/**
 * A subscriber's place in a SubscriptionRegistry.
 */
internal interface Subscription
