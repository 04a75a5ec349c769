/*
 * Parses the log section of the rules configuration into a list of Rule objects and a map from key
 * to log percentage, and toJson writes both back out. "rules" is optional, but "logPercentage" is
 * required, so its absence makes construction throw JSONException. Values are stored as doubles,
 * so an integer percentage such as 5 comes back as 5.0.
 */
package io.belriza;

import io.belriza.model.EventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogRules implements JsonSerializer {
    private final List rules;
    private final Map logPercentage;

    Map getLogPercentage() {
        return this.logPercentage;
    }

    @Override
    public JSONObject toJson(EventData event) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONArray rulesJson = new JSONArray();
        // Each Rule is written in parsed order; the event is passed along to it.
        for (Object rule : this.rules) {
            rulesJson.put(((Rule) rule).toJson(event));
        }
        ret.put("rules", rulesJson);

        JSONObject logPercentage = new JSONObject();
        // Output key order follows HashMap iteration, so it can differ from the order in the
        // input.
        for (Object o : this.logPercentage.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            logPercentage.put((String) pair.getKey(), pair.getValue());
        }
        ret.put("logPercentage", logPercentage);

        return ret;
    }

    LogRules(JSONObject config) throws JSONException {
        List<Rule> newRules = new ArrayList<>();

        if (config.has("rules")) {
            JSONArray array = config.getJSONArray("rules");
            for (int i = 0; i < array.length(); i++) {
                newRules.add(new Rule(array.getJSONObject(i)));
            }
        }
        this.rules = newRules;

        Map<String, Number> newLogPercentage = new HashMap<>();

        JSONObject logPercentageJson = config.getJSONObject("logPercentage");
        // The lambda adapts the Iterator from keys() into an Iterable so the for-each loop can
        // run. Each value goes through getDouble, so a non-numeric entry throws JSONException and
        // aborts construction.
        for (String key: (Iterable<String>) () -> logPercentageJson.keys()) {
            newLogPercentage.put(key, logPercentageJson.getDouble(key));
        }
        this.logPercentage = newLogPercentage;
    }

    List getRules() {
        return rules;
    }
}
