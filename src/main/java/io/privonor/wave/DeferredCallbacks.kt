package io.privonor.wave

/**
 * Queues callbacks until flush, then runs later ones at once. The list is not synchronized.
 */
class DeferredCallbacks {

    private val callbacks = mutableListOf<() -> Unit>()

    var isReady = false
        private set

    /**
     * Runs the given callback if the state is ready, or defers execution until the state becomes ready.
     *
     * @param callback The callback to be executed
     */
    fun whenReady(callback: () -> Unit) {
        if (isReady) callback.invoke()
        else callbacks.add(callback)
    }

    /**
     * Executes all the deferred callbacks and clears the queue. Sets isReady to true.
     */
    fun flush() {
        // Queued callbacks run only on the first flush after construction or reset.
        if (!isReady) {
            callbacks.forEach { it.invoke() }
            callbacks.clear()
        }
        isReady = true
    }

    /**
     * Resets the DeferredCallbacks to its initial state.
     *
     * @param removeAllCallbacks Whether to remove all the callbacks or not. Default is true.
     */
    fun reset(removeAllCallbacks: Boolean = true) {
        // With false, callbacks queued before any flush are kept and run on the next flush.
        if (removeAllCallbacks) callbacks.clear()
        isReady = false
    }
}
