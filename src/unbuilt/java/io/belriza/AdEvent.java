/*
 * Builds an app event named jt_ad from ad details. Each ad field is stored as a dimension, and the
 * revenue, when given, is stored as the event value.
 */
package io.belriza;

import java.util.Date;

class AdEvent extends AppEvent {

    AdEvent(
        String adAction,
        String adBundleId,
        String adInstanceName,
        String adNetwork,
        String adPlacement,
        String adSdk,
        String adSegment,
        String adUnit,
        String adTestGroup,
        Money adRevenue,
        Date startTime
    ) {
        // The value starts at 0.0 and is replaced only when adRevenue is non-null, so an event
        // without revenue keeps 0.0.
        super("jt_ad", 0.0, null, null, startTime);
        // addDimension is called for every argument, including null ones.
        addDimension(Dimension.JT_ACTION, adAction);
        addDimension(Dimension.JT_AD_BUNDLE_ID, adBundleId);
        addDimension(Dimension.JT_AD_INSTANCE_NAME, adInstanceName);
        addDimension(Dimension.JT_AD_NETWORK, adNetwork);
        addDimension(Dimension.JT_AD_PLACEMENT, adPlacement);
        addDimension(Dimension.JT_AD_SDK, adSdk);
        addDimension(Dimension.JT_AD_SEGMENT, adSegment);
        addDimension(Dimension.JT_AD_UNIT, adUnit);
        addDimension(Dimension.JT_AD_TEST_GROUP, adTestGroup);

        if (adRevenue != null) {
            setValue(adRevenue);
        }
    }
}
