/*
 * Follows Android activity lifecycle callbacks to record each live activity's latest state and to
 * report which activity is current. States sit in a WeakHashMap keyed by activity, so an entry
 * goes away on destroy or once its activity is collected. getCurrentActivity prefers an activity
 * recorded as RESUMED, and otherwise falls back to the last resumed one, which is held weakly.
 * Pause and resume also notify the SDK instance, when one exists.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final Map<Activity, ActivityState> activityStates = new WeakHashMap<>();

    private WeakReference<Activity> lastResumed = null;

    synchronized Activity getCurrentActivity() {
        // The map's iteration order is undefined, so if two activities are resumed, either one may
        // be returned.
        for (Map.Entry<Activity, ActivityState> entry : activityStates.entrySet()) {
            if (entry.getValue() == ActivityState.RESUMED) {
                return entry.getKey();
            }
        }
        // After A pauses with nothing else resumed, A is still returned while it lives, and null
        // once it is collected.
        return lastResumed != null ? lastResumed.get() : null;
    }

    @Override
    synchronized public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStates.put(activity, ActivityState.CREATED);
    }

    @Override
    synchronized public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (this) {
            activityStates.put(activity, ActivityState.PAUSED);
        }
        // The SDK is notified after the lock is released, so its handler runs without holding this
        // tracker's lock.
        BaseBelriZaSdk sdk = SdkInstanceHolder.getInstance();
        if (sdk != null) {
            sdk.onPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            activityStates.put(activity, ActivityState.RESUMED);
            lastResumed = new WeakReference<>(activity);
        }
        BaseBelriZaSdk sdk = SdkInstanceHolder.getInstance();
        if (sdk != null) {
            sdk.onResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // default implementation ignored
    }

    @Override
    synchronized public void onActivityStarted(Activity activity) {
        activityStates.put(activity, ActivityState.STARTED);
    }

    @Override
    synchronized public void onActivityStopped(Activity activity) {
        activityStates.put(activity, ActivityState.STOPPED);
    }

    private enum ActivityState {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED
    }
}
