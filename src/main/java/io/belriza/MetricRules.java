/*
 * Holds the metric rule list parsed from a configuration object and writes it back out under
 * "rules". It has the same structure as EventRules, and each array entry becomes a Rule serialized
 * in parsed order.
 */
package io.belriza;

import io.belriza.model.EventData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MetricRules implements JsonSerializer {
    private final List rules;

    List getRules() {
        return rules;
    }

    @Override
    public JSONObject toJson(EventData event) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONArray rulesJson = new JSONArray();
        for (Object rule : rules) {
            rulesJson.put(((Rule) rule).toJson(event));
        }
        ret.put("rules", rulesJson);

        return ret;
    }

    MetricRules(JSONObject config) throws JSONException {
        List newRules = new ArrayList();

        // A missing "rules" key leaves the list empty. A non-array value, or a non-object entry,
        // throws JSONException from the constructor.
        if (config.has("rules")) {
            JSONArray array = config.getJSONArray("rules");
            for (int i = 0; i < array.length(); i++) {
                newRules.add(new Rule(array.getJSONObject(i)));
            }
        }
        rules = newRules;
    }
}
