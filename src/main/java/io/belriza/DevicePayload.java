/*
 * Describes a device by name, model, product, type, OS version and screen size. The OS and display
 * serializers build their own objects, which are nested inside this one under "os" and "display".
 */
package io.belriza;

import io.belriza.model.EventData;

import org.json.JSONException;
import org.json.JSONObject;

class DevicePayload implements JsonSerializer {
    private final String name;
    private final String model;
    private final String product;
    private final DeviceType type;
    private final VersionLevelJson os;
    private final ScreenSizePayload display;

    DevicePayload(String name, String model, String product, DeviceType type, VersionLevelJson os, ScreenSizePayload display) {
        this.name = name;
        this.model = model;
        this.product = product;
        this.type = type;
        this.os = os;
        this.display = display;
    }

    @Override
    public JSONObject toJson(EventData context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("model", model);
        obj.put("product", product);
        // type is written in its toString form. type, os and display must all be non-null, or
        // toJson throws NullPointerException.
        obj.put("type", type.toString());
        // The same event context is handed down to each nested serializer.
        obj.put("os", os.toJson(context));
        obj.put("display", display.toJson(context));
        return obj;
    }
}
