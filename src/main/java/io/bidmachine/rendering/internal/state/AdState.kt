/*
 * Declares the contract for an ad's lifecycle: queries, transitions that report whether they took
 * effect, and observer registration. Each observer gets the AdState that changed along with the
 * AdEvent, so one observer can follow several ads.
 */
package io.bidmachine.rendering.internal.state

/**
 * The life of one ad, from loading to destroy. Each transition returns whether it changed the
 * state, and observers hear of each change.
 */
internal interface AdState {
    fun isReady(): Boolean

    fun addObserver(observer: AdStateObserver)

    fun removeObserver(observer: AdStateObserver)

    fun changeVisibility(value: Boolean): Boolean

    fun destroy()

    fun startLoading(): Boolean

    fun finishLoading(isReady: Boolean): Boolean

    fun isShowInitiated(): Boolean

    /**
     * Unlike the other transitions, initiateShow returns nothing, so callers check isShowInitiated
     * to learn whether it took effect.
     */
    fun initiateShow()

    fun markShown(): Boolean

    fun isShown(): Boolean

    fun failToShow(): Boolean

    fun click(): Boolean

    fun finish(): Boolean

    fun isFinished(): Boolean

    fun expire(): Boolean

    fun isDestroyed(): Boolean

    enum class AdEvent {
        LoadingStarted,
        Loaded,
        FailedToLoad,
        ShowInitiated,
        Shown,
        FailedToShow,
        Appeared,
        Disappeared,
        Clicked,
        Finished,
        Expired,
        Destroyed,
    }

    fun interface AdStateObserver {
        fun onEvent(source: AdState, event: AdEvent)
    }
}
