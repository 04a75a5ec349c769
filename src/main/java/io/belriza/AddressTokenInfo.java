/*
 * Holds an ip, type and token parsed from a JSON object and writes the same three string fields
 * back under the same keys. A parsed instance therefore serializes to an object with the same
 * values; toJson does not read the event context.
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class AddressTokenInfo implements JsonSerializer {
    private final String ip;
    private final String type;
    private final String token;

    String getIp() {
        return ip;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("ip", ip);
        obj.put("type", type);
        obj.put("token", token);
        return obj;
    }

    /**
     * getString throws JSONException when a key is missing, so a partial object never yields an
     * instance.
     */
    AddressTokenInfo(JSONObject obj) throws JSONException {
        this.ip = obj.getString("ip");
        this.type = obj.getString("type");
        this.token = obj.getString("token");
    }

    String getToken() {
        return token;
    }

    String getType() {
        return type;
    }
}
