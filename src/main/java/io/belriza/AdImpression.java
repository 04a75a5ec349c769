package io.belriza;

/**
 * Event containing information about an ad impression.
 *
 * To break revenue down by ad network, ad mediation and ad unit level use `bundleId`, `network`, `instanceName` and `placement`.
 */
public class AdImpression {

    /**
     * Optional fields stay null until their setter is called; passing null to a setter clears them
     * again.
     */
    private String network = null;
    private String placement = null;
    private String testGroup = null;
    private String segmentName = null;
    private String instanceName = null;
    private String bundleId = null;
    private Money revenue = null;
    /**
     * Unit name and request id are fixed at construction; every other field can change through the
     * setters.
     */
    private final String unitName;
    private final String requestId;

    /**
     * @param adUnit supported ad unit format.
     * @param requestId id of the request.
     */
    public AdImpression(AdUnit adUnit, String requestId) {
        // A null adUnit throws a NullPointerException here; the stored value is the unit's encoded
        // string, e.g. "rewarded_interstitial".
        this.unitName = adUnit.getEncodedName();
        this.requestId = requestId;
    }

    /**
     * @param adUnit custom ad unit name.
     * @param requestId id of the request.
     */
    public AdImpression(String adUnit, String requestId) {
        // Custom names are stored exactly as given, with no check against the AdUnit values.
        this.unitName = adUnit;
        this.requestId = requestId;
    }

    /**
     * Getters are package-private, so callers outside the package can only write the fields.
     */
    String getBundleId() {
        return bundleId;
    }

    String getInstanceName() {
        return instanceName;
    }

    String getNetwork() {
        return network;
    }

    String getPlacement() {
        return placement;
    }

    Money getRevenue() {
        return revenue;
    }

    String getRequestId() {
        return requestId;
    }

    String getSegmentName() {
        return segmentName;
    }

    String getTestGroup() {
        return testGroup;
    }

    String getUnitName() {
        return unitName;
    }


    /**
     * @param bundleId any string that helps to identify a config for a single screen or app.
     * @return adImpression
     */
    public AdImpression setBundleId(String bundleId) {
        // Each setter returns this so calls can be chained, and a repeated call overwrites the
        // earlier value.
        this.bundleId = bundleId;
        return this;
    }

    /**
     * @param instanceName specific name of the ad instance
     * @return adImpression
     */
    public AdImpression setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    /**
     * @param network name of the ad demand source
     * @return adImpression
     */
    public AdImpression setNetwork(String network) {
        this.network = network;
        return this;
    }

    /**
     * @param placement location inside the app where the ad was shown
     * @return adImpression
     */
    public AdImpression setPlacement(String placement) {
        this.placement = placement;
        return this;
    }

    /**
     * @param revenue ad impression revenue.
     * @return adImpression
     */
    public AdImpression setRevenue(Money revenue) {
        this.revenue = revenue;
        return this;
    }

    /**
     * @param segmentName custom data that helps to categorize impressions
     * @return adImpression
     */
    public AdImpression setSegmentName(String segmentName) {
        this.segmentName = segmentName;
        return this;
    }

    /**
     * @param testGroup tag marking the group the impression belongs to
     * @return adImpression
     */
    public AdImpression setTestGroup(String testGroup) {
        this.testGroup = testGroup;
        return this;
    }
}
