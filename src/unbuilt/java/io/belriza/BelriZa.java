package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Entry point for the BelriZa SDK.
 *
 * <p>Access the SDK instance from anywhere in your code:
 * <pre>{@code
 * public class MyActivity extends Activity {
 *
 *     public void onNewIntent(Intent intent) {
 *         BelriZa.getInstance().onNewIntent(intent);
 *     }
 * 
 * }}</pre>
 * 
 * @see BelriZaSdk
 */
public class BelriZa {
    
    /**
     * Starts at class-load time, so it is nonzero from the beginning and createAppStartInfo
     * measures from this moment unless the value is changed.
     */
    private static final AtomicLong appStartTime = new AtomicLong(System.currentTimeMillis());
    
    private static final AtomicBoolean appStartReported = new AtomicBoolean(false);
    
    private static ActivityTracker activityTracker;
    
    /**
     * Returns the {@link BelriZaSdk} instance.
     * 
     * @return a {@link BelriZaSdk} instance or {@code null} if the SDK hasn't been initialized yet.
     */
    public static BelriZaSdk getInstance() {
        return SdkInstanceHolder.getInstance();
    }
    
    /**
     * Records the app start time if none has been recorded yet.
     */
    public static void notifyAppStart() {
        // Only writes when the stored value is zero, so an earlier nonzero start time is never
        // overwritten.
        appStartTime.compareAndSet(0, System.currentTimeMillis());
    }
    
    // Returns the app start info only on the first call; later calls return null.
    private static AppStartInfo createAppStartInfo() {
        long start = appStartTime.get();
        // Zero means no start time is known, and nothing is reported.
        if (start == 0) {
            return null;
        }
        // getAndSet makes reporting one-shot. Under concurrent calls exactly one caller gets false
        // and builds the info, and every later call returns null.
        if (appStartReported.getAndSet(true)) {
            return null;
        }
        return new AppStartInfo(start);
    }
    
    static Activity getCurrentActivity() {
        // Read once into a local so the null check and the call use the same reference.
        ActivityTracker tracker = activityTracker;
        return tracker == null ? null : tracker.getCurrentActivity();
    }
    
    /**
     * Records the app start and, if the context is an {@link Application}, registers the
     * activity lifecycle tracker.
     */
    static void initialize(Context context, Logger l) {
        notifyAppStart();
        if (context instanceof Application) {
            registerLifecycleCallbacks(context, l);
        }
    }
    
    private static void registerLifecycleCallbacks(Context context, Logger l) {
        // Assigned before registering, so a failed registration still leaves the field non-null
        // and initializeFromSdk will not retry.
        activityTracker = new ActivityTracker();
        // The cast is inside the try, so a non-Application context is logged as an error rather
        // than thrown.
        try {
            ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
        } catch (Throwable t) {
            l.error("Failed to register activity lifecycle listener", t);
        }
    }
    
    static void initializeFromSdk(Context context, BelriZaSdkImpl sdk) {
        // Registers only when initialize did not already create a tracker.
        if (activityTracker == null) {
            registerLifecycleCallbacks(context, sdk.logger);
        }
    }
    
    static void sendAppStart() {
        BaseBelriZaSdk sdk = SdkInstanceHolder.getInstance();
        if (sdk != null) {
            // Built only once an SDK exists, so the one-shot flag is not used up while there is
            // nobody to report to.
            AppStartInfo info = createAppStartInfo();
            if (info != null) {
                sdk.reportAppStart(info);
            }
        }
    }
    
    static class AppStartInfo {
        private final Date startDate;
        private final double durationMillis;

        private AppStartInfo(long start) {
            // The end is the moment this object is constructed.
            this(start, System.currentTimeMillis());
        }

        private AppStartInfo(long start, long end) {
            startDate = new Date(start);
            // Milliseconds stored as double. For example, start 1000 and end 1250 give 250.0.
            durationMillis = end - start;
        }
        
        Date getStartDate() {
            return startDate;
        }
        
        double getDurationMillis() {
            return durationMillis;
        }
        
    }
    
}
