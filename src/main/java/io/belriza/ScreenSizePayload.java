/*
 * Holds a width and a height as ints and writes them as numeric JSON fields; the event context is
 * not read.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenSizePayload implements JsonSerializer {
    private final int width;
    private final int height;

    ScreenSizePayload(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("width", width);
        obj.put("height", height);
        return obj;
    }
}
