/*
 * Top-level rules configuration made of log, metric and event sections, each parsed by its own
 * class from the keys "log", "metric" and "event". All three keys are required, so a missing one
 * throws JSONException and no RulesConfig is created. toJson rebuilds the same three-key shape by
 * delegating to each section.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class RulesConfig implements JsonSerializer {
    private final LogRules logRules;
    private final MetricRules metricRules;
    private final EventRules eventRules;

    EventRules getEventRules() {
        return eventRules;
    }

    @Override
    public JSONObject toJson(EventData event) throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("log", logRules.toJson(event));
        ret.put("metric", metricRules.toJson(event));
        ret.put("event", eventRules.toJson(event));

        return ret;
    }

    /**
     * Sections are parsed in the order log, metric, event, so the first section that fails decides
     * which exception surfaces.
     */
    RulesConfig(JSONObject json) throws JSONException {
        JSONObject logRulesJson = json.getJSONObject("log");
        logRules = new LogRules(logRulesJson);

        JSONObject metricRulesJson = json.getJSONObject("metric");
        metricRules = new MetricRules(metricRulesJson);

        JSONObject eventRulesJson = json.getJSONObject("event");
        eventRules = new EventRules(eventRulesJson);
    }

    LogRules getLogRules() {
        return logRules;
    }

    MetricRules getMetricRules() {
        return metricRules;
    }
}
