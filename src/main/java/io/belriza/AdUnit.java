/*
 * Lists the fixed ad unit formats; AdImpression's enum constructor stores each one's lowercase
 * encoded name as its unit name.
 */
package io.belriza;

/**
 * The supported ad units.
 */
public enum AdUnit {
    Banner("banner"),
    Interstitial("interstitial"),
    Rewarded("rewarded"),
    RewardedInterstitial("rewarded_interstitial"),
    Native("native"),
    AppOpen("app_open");

    private final String encodedName;

    AdUnit(String encodedName) {
        this.encodedName = encodedName;
    }

    /**
     * Package-private, so callers outside io.belriza cannot read this string.
     */
    String getEncodedName() {
        return encodedName;
    }
}
