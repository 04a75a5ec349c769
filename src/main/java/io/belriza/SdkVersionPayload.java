/*
 * Represents an SDK version as major, minor and patch numbers plus a name, written as three
 * numeric fields and one string field.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class SdkVersionPayload implements JsonSerializer {
    private final int major;
    private final int minor;
    private final int patch;
    private final String name;

    SdkVersionPayload(int major, int minor, int patch, String name) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.name = name;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("major", major);
        obj.put("minor", minor);
        obj.put("patch", patch);
        // A null name leaves the "name" key out instead of writing JSON null.
        obj.put("name", name);
        return obj;
    }
}
