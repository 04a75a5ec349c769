/*
 * Immutable name and code pair serialized as a two-key JSON object; toJson does not read the event
 * context.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class AppVersionPayload implements JsonSerializer {
    private final String name;
    private final String code;

    AppVersionPayload(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("code", code);
        return obj;
    }
}
