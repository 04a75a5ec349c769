/*
 * Pairs a uuid with a Firebase instance id and writes both as plain strings in a two-key JSON
 * object.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class FirebaseIdentityPayload implements JsonSerializer {
    private final String uuid;
    private final String firebaseInstanceId;

    FirebaseIdentityPayload(String uuid, String firebaseInstanceId) {
        this.uuid = uuid;
        this.firebaseInstanceId = firebaseInstanceId;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uuid", uuid);
        // There is no JSONObject.NULL substitution here, so a null id makes put leave its key out.
        obj.put("firebaseInstanceId", firebaseInstanceId);
        return obj;
    }
}
