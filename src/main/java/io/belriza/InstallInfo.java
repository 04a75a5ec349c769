/*
 * Parses an install description from JSON: the install id as a UUID, a type, a redownload flag and
 * an optional test group. A missing required key throws JSONException, and a malformed id makes
 * UUID.fromString throw IllegalArgumentException.
 */
package io.belriza;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

class InstallInfo {
    private final UUID installId;
    private final Integer testGroup;
    private final String type;
    private final boolean redownload;

    InstallInfo(JSONObject json) throws JSONException {
        installId = UUID.fromString(json.getString("installId"));
        type = json.getString("type");
        // Stays null when the key is absent or holds JSON null. Otherwise getInt converts it,
        // throwing JSONException if the value is not numeric.
        testGroup = json.has("testGroup") && json.get("testGroup") != JSONObject.NULL ? json.getInt("testGroup") : null;
        redownload = json.getBoolean("redownload");
    }

    UUID getInstallId() {
        return installId;
    }

    Integer getTestGroup() {
        return testGroup;
    }

    String getType() {
        return type;
    }

    boolean isRedownload() {
        return redownload;
    }
}
