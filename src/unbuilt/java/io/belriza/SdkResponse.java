/*
 * Parses a response JSON object into user, attribution, retargeting and SDK config parts, each
 * built by its own type's constructor.
 */
package io.belriza;

import io.belriza.model.EventData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper object for the full SDK response: user, attribution, retargeting and SDK config.
 */
class SdkResponse {

    private final AttributionInfo attribution;
    private final RetargetingInfo retargeting;
    private final RulesConfig sdkConfig;
    private final InstallInfo user;

    SdkResponse(JSONObject json, EventData eventData) throws ParseException, JSONException {
        // user and attribution are required: getJSONObject throws JSONException if either key is
        // missing or is not an object, which aborts construction.
        user = new InstallInfo(json.getJSONObject("user"));
        attribution = new AttributionInfo(json.getJSONObject("attribution"), eventData);
        // retargeting is optional: a missing key or an explicit JSON null leaves the field null,
        // so callers of getRetargeting must check for null.
        if (json.has("retargeting") && json.get("retargeting") != JSONObject.NULL) {
            retargeting = new RetargetingInfo(json.getJSONObject("retargeting"));
        } else {
            retargeting = null;
        }
        // The same rule applies here: an sdkConfig value of JSON null makes getSdkConfig return
        // null.
        if (json.has("sdkConfig") && json.get("sdkConfig") != JSONObject.NULL) {
            sdkConfig = new RulesConfig(json.getJSONObject("sdkConfig"));
        } else {
            sdkConfig = null;
        }
    }

    AttributionInfo getAttribution() {
        return attribution;
    }

    RetargetingInfo getRetargeting() {
        return retargeting;
    }

    RulesConfig getSdkConfig() {
        return sdkConfig;
    }

    InstallInfo getUser() {
        return user;
    }
}
