package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for JSON serialization.
 */
interface JsonSerializer {

    /**
     * Pulls defined fields of the event object as JSON.
     *
     * @param eventData the {@link EventData} whose fields to read.
     * @return JSON object representing the event.
     * @throws JSONException if the JSON object cannot be built.
     */
    JSONObject toJson(EventData eventData) throws JSONException;
}
