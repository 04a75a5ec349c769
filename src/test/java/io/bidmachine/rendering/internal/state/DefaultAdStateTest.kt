/*
 * Checks DefaultAdState, whose transition methods return true only when they change the state and
 * notify observers with one AdEvent per change. The observer added in init is attached before
 * every test and records events in order. destroy ends the state: later calls neither notify
 * anyone nor succeed. Observers may add or remove observers while a notification is being
 * delivered.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.state.AdState.AdEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DefaultAdStateTest {
    /**
     * The name "banner" becomes part of the log tag checked below.
     */
    private val state = DefaultAdState("banner")
    private val events = mutableListOf<AdEvent>()

    init {
        state.addObserver { source, event ->
            assertTrue(source === state)
            events.add(event)
        }
    }

    @Test
    fun eachTransitionNotifiesOnce() {
        // Function references and lambdas are mixed in one list of () -> Boolean.
        val transitions = listOf(
            state::startLoading, { state.finishLoading(true) }, state::markShown, state::failToShow,
            { state.changeVisibility(true) }, { state.changeVisibility(false) }, state::click, state::finish, state::expire,
        )
        for (transition in transitions) {
            // The first call changes the state and returns true. The repeat returns false and
            // emits nothing, which is why events holds exactly one entry per transition.
            assertTrue(transition())
            assertFalse(transition())
        }
        assertEquals(
            listOf(
                AdEvent.LoadingStarted, AdEvent.Loaded, AdEvent.Shown, AdEvent.FailedToShow, AdEvent.Appeared,
                AdEvent.Disappeared, AdEvent.Clicked, AdEvent.Finished, AdEvent.Expired,
            ),
            events
        )
        // The flags add up: failing to show does not clear shown, and expiring does not clear
        // ready.
        assertTrue(state.isReady() && state.isShown() && state.isFinished())
        // Each event is logged under the tag "DefaultAdState(banner)" as "Event: " plus its name.
        assertEquals("Event: Expired", ShadowLog.getLogsForTag("DefaultAdState(banner)").last().msg)
    }

    @Test
    fun failedLoadAndRepeatedShowInitiation() {
        // finishLoading(false) still counts as a change and emits FailedToLoad, but readiness
        // stays false.
        assertTrue(state.finishLoading(false))
        assertFalse(state.isReady())
        // initiateShow is not guarded against repeats: two calls give two ShowInitiated events.
        state.initiateShow()
        state.initiateShow()
        assertTrue(state.isShowInitiated())
        assertEquals(listOf(AdEvent.FailedToLoad, AdEvent.ShowInitiated, AdEvent.ShowInitiated), events)
    }

    @Test
    fun destroyNotifiesAndDropsObservers() {
        // This observer is removed before any transition, so it never records anything.
        val removed = AdState.AdStateObserver { _, event -> events.add(event) }
        state.addObserver(removed)
        state.removeObserver(removed)
        state.finishLoading(true)
        state.destroy()
        assertTrue(state.isDestroyed())
        assertFalse(state.isReady())
        // An observer added after destroy hears nothing. The later click, initiateShow and
        // finishLoading are ignored, and finishLoading returns false.
        state.addObserver { _, event -> events.add(event) }
        state.click()
        state.initiateShow()
        assertFalse(state.finishLoading(true))
        assertEquals(listOf(AdEvent.Loaded, AdEvent.Destroyed), events)
    }

    @Test
    fun observersMayChangeTheSetWhileTheyAreNotified() {
        // This observer removes itself during its first notification. The other observers must
        // still receive that event and the later ones.
        state.addObserver(object : AdState.AdStateObserver {
            override fun onEvent(source: AdState, event: AdEvent) = state.removeObserver(this)
        })
        // Destroying from inside the Clicked notification still delivers Destroyed, after Clicked,
        // to the recording observer.
        state.addObserver { _, event -> if (event == AdEvent.Clicked) state.destroy() }
        state.startLoading()
        state.click()
        assertEquals(listOf(AdEvent.LoadingStarted, AdEvent.Clicked, AdEvent.Destroyed), events)
    }
}
