/*
 * Holds a value that arrives later: callbacks given to whenSet before setValue are queued and run
 * once it is set, and later ones run at once with the stored value.
 */
package io.privonor.wave

class DeferredValue<T> {
    private var value: T? = null
    private var hasValue: Boolean = false
    private val pendingCallbacks = mutableListOf<(T) -> Unit>()

    fun setValue(value: T) {
        this.value = value
        this.hasValue = true
        pendingCallbacks.forEach { callback ->
            callback(value)
        }
        pendingCallbacks.clear()
    }

    fun whenSet(action: (T) -> Unit) {
        if (hasValue) {
            @Suppress("UNCHECKED_CAST")
            action(value as T)
        } else {
            pendingCallbacks.add(action)
        }
    }
}
