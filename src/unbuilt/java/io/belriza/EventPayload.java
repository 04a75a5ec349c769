/*
 * Assembles a full event JSON object by nesting the serialized app version, SDK version, user,
 * device, parameters and referrer, plus the claims as a JSON array. Every nested serializer
 * receives the same context.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventPayload implements JsonSerializer {
    private final AppVersionPayload appVersion;
    private final SdkVersionPayload sdkVersion;
    private final UserPayload user;
    private final DevicePayload device;
    private final Iterable<String> claims;
    private final ParametersPayload parameters;
    private final ReferrerPayload referrer;

    EventPayload(AppVersionPayload appVersion, SdkVersionPayload sdkVersion, UserPayload user, DevicePayload device, Iterable<String> claims, ParametersPayload parameters, ReferrerPayload referrer) {
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.user = user;
        this.device = device;
        this.claims = claims;
        this.parameters = parameters;
        this.referrer = referrer;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("appVersion", appVersion.toJson(context));
        obj.put("sdkVersion", sdkVersion.toJson(context));
        obj.put("user", user.toJson(context));
        obj.put("device", device.toJson(context));
        // claims is copied into a new array in its own iteration order. An empty iterable yields
        // an empty array, and a null one throws NullPointerException.
        JSONArray arr = new JSONArray();
        for (String claim : claims) {
            arr.put(claim);
        }
        obj.put("claims", arr);
        obj.put("parameters", parameters.toJson(context));
        // referrer is the only optional part, and a null referrer becomes explicit JSON null.
        // Every other component must be non-null.
        obj.put("referrer", referrer != null ? referrer.toJson(context) : JSONObject.NULL);
        return obj;
    }
}
