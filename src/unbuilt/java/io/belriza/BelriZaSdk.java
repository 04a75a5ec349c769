package io.belriza;

import android.content.Intent;

import io.belriza.model.AppVersion;

/**
 * Main interface for communicating with the BelriZa SDK.
 * 
 * <p>You get an instance of this interface by using {@link BelriZa#getInstance()}.
 */
public interface BelriZaSdk {
    
    /**
     * Starts the SDK.
     */
    void start();
    
    /**
     * Stops the SDK.
     */
    void stop();
    
    /**
     * Declared separately from stop() with no documented contract, so do not assume the two behave
     * alike.
     */
    void shutdown();
    
    /**
     * Returns whether the SDK is currently running.
     * 
     * @return {@code true} if the SDK is running, {@code false} otherwise
     */
    boolean isRunning();
    
    /**
     * Returns the attribution of this app installation.
     * 
     * @return an {@link AsyncFuture} that will eventually be resolved with the {@link Attribution}
     *         of this app installation
     */
    AsyncFuture<Attribution> getAttribution();
    
    /**
     * Registers a listener for the attribution of this app installation.
     */
    Subscription registerAttributionListener(AttributionListener l);
    
    /**
     * Returns the preliminary retargeting parameters of this app installation.
     */
    PreliminaryRetargetingParameters getPreliminaryRetargetingParameters();

    /**
     * Returns the retargeting parameters of this app installation.
     * 
     * @return an {@link AsyncFuture} that will eventually be resolved with the {@link RetargetingParameters}
     *         of this app installation
     */
    AsyncFuture<RetargetingParameters> getRetargetingParameters();
    
    /**
     * Registers a listener for retargeting parameters of this app installation.
     * 
     * @see #getRetargetingParameters()
     */
    Subscription registerRetargetingParametersListener(RetargetingParametersListener l);
    
    /**
     * Registers a listener for preliminary retargeting parameters of this app installation.
     * 
     * @see #getPreliminaryRetargetingParameters()
     */
    Subscription registerPreliminaryRetargetingParametersListener(PreliminaryRetargetingParametersListener l); 
    
    /**
     * Notifies the SDK of a new intent received by your application.
     * 
     * @see #registerDeepLinkListener(DeepLinkListener)
     */
    void onNewIntent(Intent intent);
    
    /**
     * Publishes an {@link AppEvent}.
     * 
     * @see AppEvent
     */
    AsyncFuture<Void> publishEvent(AppEvent e);
    
    /**
     * Enables or disables automatic in-app purchase tracking.
     * 
     * @param enabled {@code true} to enable automatic in-app purchase tracking, {@code false} to
     *         disable it.
     */
    void setAutomaticInAppPurchaseTracking(boolean enabled);

    /**
     * Forwards an ad impression to the SDK.
     */
    boolean forwardAdImpression(AdImpression adImpression);
    
    /**
     * Returns a future that resolves with the install instance ID of this app installation.
     */ 
    AsyncFuture<String> getInstallInstanceId();
    
    /**
     * Takes no arguments and returns nothing, so a caller cannot tell when or whether the
     * integration took effect.
     */
    void integrateWithAdColony();
    
    /**
     * Like integrateWithAdColony, it returns nothing, so completion cannot be observed.
     */
    void integrateWithChartboost();
    
    /**
     * Returns nothing, unlike the UserIdSource overloads of the other integrations, which return
     * futures.
     */
    void integrateWithUnityAds();
    
    /**
     * Integrates the SDK with AppLovin.
     */
    void integrateWithAppLovin(AppLovinIntegrationType integration, String callbackId);
    
    /**
     * Integrates the SDK with AppLovin.
     * 
     * @param userId the source of the user ID used for the integration
     */
    AsyncFuture<Void> integrateWithAppLovin(AppLovinIntegrationType integration, UserIdSource userId);
    
    /**
     * Integrates the SDK with ironSource.
     * 
     * @param userId the source of the user ID used for the integration
     */
    AsyncFuture<Void> integrateWithIronSource(UserIdSource userId);
    
    /**
     * Integrates the SDK with ironSource.
     */
    void integrateWithIronSource(String androidDeviceId);
    
    /**
     * Returns a future, so callers can wait for completion, unlike the argument-less integrations
     * above.
     */
    AsyncFuture<Void> integrateWithFirebase();
    
    /**
     * Retrieves the advertising ID info of the device, if available.
     */
    AsyncFuture<AdvertiserIdInfo> getAdvertiserIdInfo();

    /**
     * Installs an uncaught exception handler.
     */
    void installUncaughtExceptionHandler();
    
    /**
     * Sets the user ID.
     * 
     * @param userId the user ID
     */
    AsyncFuture<Boolean> setUserId(String userId);

    /**
     * Forwards your Firebase app instance ID to the SDK.
     */
    AsyncFuture<Boolean> setFirebaseAppInstanceId(String firebaseAppInstanceId);
    
    /**
     * The ID is only available through the future, not at call time.
     */
    AsyncFuture<Integer> getTestGroupId();
    
    /**
     * Creates an affiliate link.
     */
    @Deprecated
    AsyncFuture<String> createAffiliateLink(String trackingString);
    
    /**
     * Registers a listener for deep links.
     */
    Subscription registerDeepLinkListener(DeepLinkListener listener);
    
    /**
     * Returns the version of the BelriZa SDK that is currently running in this app.
     * 
     * @return the BelriZa version
     */
    Version getSdkVersion();
    
    /**
     * Deprecated but still declared, so every implementation must keep providing it and removing
     * it breaks existing callers.
     */
    @Deprecated
    AsyncFuture<String> getBelrizaUserId();
    
    /**
     * Resolves asynchronously with a model AppVersion. Read it through the future.
     */
    AsyncFuture<AppVersion> getAppVersionAtInstall();
    
    /**
     * Requests anonymization of this app installation's data.
     */
    AsyncFuture<Boolean> anonymize();
    
}
