/*
 * Carries device, advertising, tracking, country, locale, user and install identifiers and writes
 * them as one flat JSON object. Four of the optional strings become explicit JSON null, so their
 * keys are always present.
 */
package io.belriza;

import io.belriza.model.EventData;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceIdentityPayload implements JsonSerializer {
    private final String deviceId;
    private final String advertiserId;
    private final String trackingId;
    private final String trackingProvider;
    private final String countryIso;
    private final String localeCode;
    private final UUID userId;
    private final UUID installId;

    DeviceIdentityPayload(String deviceId, String advertiserId, String trackingId, String trackingProvider, String countryIso, String localeCode, UUID userId, UUID installId) {
        this.deviceId = deviceId;
        this.advertiserId = advertiserId;
        this.trackingId = trackingId;
        this.trackingProvider = trackingProvider;
        this.countryIso = countryIso;
        this.localeCode = localeCode;
        this.userId = userId;
        this.installId = installId;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("deviceId", deviceId);
        // org.json's put removes the key when given a Java null, so JSONObject.NULL is used to
        // keep the key with a null value.
        obj.put("advertiserId", advertiserId == null ? JSONObject.NULL : advertiserId);
        obj.put("trackingId", trackingId == null ? JSONObject.NULL : trackingId);
        // deviceId and trackingProvider are put without that substitution, so a null in either
        // leaves its key out of the object.
        obj.put("trackingProvider", trackingProvider);
        obj.put("countryIso", countryIso == null ? JSONObject.NULL : countryIso);
        obj.put("localeCode", localeCode == null ? JSONObject.NULL : localeCode);
        // userId and installId must be non-null, because calling toString on null throws
        // NullPointerException.
        obj.put("userId", userId.toString());
        obj.put("installId", installId.toString());
        return obj;
    }
}
