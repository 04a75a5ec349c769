/*
 * Serializes a version string and an integer level, both fixed at construction, into a two-key
 * JSON object for each event.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class VersionLevelJson implements JsonSerializer {
    
    private final String version;
    private final int level;
    
    VersionLevelJson(String version, int level) {
        this.version = version;
        this.level = level;
    }

    @Override
    public JSONObject toJson(EventData event) throws JSONException {
        // A new object is built on every call, so returned results never share state.
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("level", level);
        return json;
    }

}
