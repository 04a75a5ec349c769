/*
 * Tracks the lifecycle of one ad as separate atomic flags and reports each change to registered
 * observers as an AdEvent. Each transition method flips its flag with compareAndSet, notifies only
 * when the flip succeeded, and returns whether it did, so repeated calls are quiet. An observer
 * added at construction logs every event under a tag that includes the parent string. destroy
 * clears every flag, emits Destroyed, then drops all observers; after that addObserver ignores new
 * ones and isReady reports false.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.Logger
import io.bidmachine.rendering.internal.state.AdState.AdEvent
import io.bidmachine.rendering.internal.state.AdState.AdStateObserver
import io.bidmachine.util.Tag
import java.util.concurrent.atomic.AtomicBoolean

internal open class DefaultAdState internal constructor(
    parent: String,
) : AdState {

    private val tag = Tag("DefaultAdState($parent)")
    private val ready = AtomicBoolean(false)
    private val loading = AtomicBoolean(false)
    private val showInitiated = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)
    private val shown = AtomicBoolean(false)
    private val failedToShow = AtomicBoolean(false)
    private val clicked = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val visible = AtomicBoolean(false)
    private val expired = AtomicBoolean(false)
    /**
     * Guarded by synchronizing on the set itself; being a set, adding an equal observer twice
     * still notifies it once, in insertion order.
     */
    private val observers = mutableSetOf<AdStateObserver>()

    init {
        addObserver(object : AdStateObserver {
            override fun onEvent(
                source: AdState,
                event: AdEvent,
            ) {
                Logger.log(tag, "Event: $event")
            }
        })
    }

    override fun isReady(): Boolean {
        // finishLoading can still set ready after destroy, so the destroyed check is what keeps a
        // destroyed ad from reading as ready.
        return ready.get() && !isDestroyed()
    }

    final override fun addObserver(observer: AdStateObserver) {
        if (isDestroyed()) {
            return
        }
        synchronized(observers) {
            observers.add(observer)
        }
    }

    override fun changeVisibility(value: Boolean): Boolean {
        // Example: visible is false and changeVisibility(true) flips it and emits Appeared; a
        // second changeVisibility(true) fails the swap, returns false and emits nothing.
        val updated = visible.compareAndSet(!value, value)
        if (updated) {
            notifyObservers(if (value) AdEvent.Appeared else AdEvent.Disappeared)
        }
        return updated
    }

    override fun destroy() {
        destroyed.set(true)
        ready.set(false)
        loading.set(false)
        showInitiated.set(false)
        loaded.set(false)
        shown.set(false)
        failedToShow.set(false)
        clicked.set(false)
        finished.set(false)
        visible.set(false)
        expired.set(false)
        // Observers are notified before the set is cleared; in the other order nobody would
        // receive Destroyed.
        notifyObservers(AdEvent.Destroyed)

        synchronized(observers) {
            observers.clear()
        }
    }

    final override fun removeObserver(observer: AdStateObserver) {
        synchronized(observers) {
            observers.remove(observer)
        }
    }

    override fun finishLoading(isReady: Boolean): Boolean {
        // loading and ready are written on every call, but only the first call since construction
        // can emit, because loaded is not reset except by destroy. Example: finishLoading(false)
        // emits FailedToLoad; a later finishLoading(true) makes the ad ready yet returns false
        // with no event.
        loading.set(false)
        ready.set(isReady)
        val updated = loaded.compareAndSet(false, true) && !isDestroyed()
        if (updated) {
            notifyObservers(if (isReady) AdEvent.Loaded else AdEvent.FailedToLoad)
        }
        return updated
    }

    private fun notifyObservers(event: AdEvent) {
        // Observers run on the calling thread while the lock on the set is held. They are called
        // from a copy, so one may add or remove observers, or destroy, while it is notified.
        synchronized(observers) {
            observers.toList().forEach { it.onEvent(this, event) }
        }
    }

    override fun startLoading(): Boolean {
        // finishLoading clears loading, so a later startLoading can succeed and emit
        // LoadingStarted again.
        val updated = loading.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.LoadingStarted)
        }
        return updated
    }

    override fun isShowInitiated(): Boolean = showInitiated.get()

    override fun click(): Boolean {
        val updated = clicked.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.Clicked)
        }
        return updated
    }

    override fun failToShow(): Boolean {
        val updated = failedToShow.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.FailedToShow)
        }
        return updated
    }

    override fun isFinished(): Boolean = finished.get()

    override fun isDestroyed(): Boolean = destroyed.get()

    override fun markShown(): Boolean {
        val updated = shown.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.Shown)
        }
        return updated
    }

    override fun finish(): Boolean {
        val updated = finished.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.Finished)
        }
        return updated
    }

    override fun expire(): Boolean {
        val updated = expired.compareAndSet(false, true)
        if (updated) {
            notifyObservers(AdEvent.Expired)
        }
        return updated
    }

    /**
     * Unlike the other transitions this has no guard, so each call emits ShowInitiated.
     */
    override fun initiateShow() {
        showInitiated.set(true)
        notifyObservers(AdEvent.ShowInitiated)
    }

    override fun isShown(): Boolean = shown.get()
}
