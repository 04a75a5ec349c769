/*
 * One named rule read from JSON, with a drop flag and a dimensions object. All three keys are
 * required, and toJson writes them back under the same key names while ignoring the event
 * argument.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class Rule implements JsonSerializer {
    private final String name;
    private final boolean drop;
    private final JSONObject dimensions;

    JSONObject getDimensions() {
        return this.dimensions;
    }

    @Override
    public JSONObject toJson(EventData event) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("rule", name);
        ret.put("drop", drop);
        ret.put("dimensions", dimensions);

        return ret;
    }

    Rule(JSONObject config) throws JSONException {
        this.name = config.getString("rule");
        this.drop = config.getBoolean("drop");
        this.dimensions = config.getJSONObject("dimensions");
    }

    String getName() {
        return name;
    }

    boolean isDrop() {
        return drop;
    }
}
