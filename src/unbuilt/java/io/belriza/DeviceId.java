/*
 * Provides one device identifier per process and keeps it in preferences named
 * "belriza-device-id", so later runs reuse it. The first getInstance call loads a stored id or
 * derives a new one. A new id is a salted SHA-256 hash of the Android ID when that id is longer
 * than eight characters, and a random UUID otherwise. Hashed ids start with "ah_" and random ones
 * with "ar_". getInstance is synchronized, so concurrent first calls create the id only once.
 */
package io.belriza;

import android.content.Context;

import io.belriza.storage.PreferencesStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class DeviceId {
    private static DeviceId instance = null;
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private final String deviceId;

    private static DeviceId createDeviceId(Context context, DeviceInfo deviceInfo) {
        return PreferencesStore.withPreferences(context, "belriza-device-id", 0, preferences -> {
            String deviceId = preferences.getString("deviceId", null);
            // A stored id is returned as it is, so the hash-or-random choice happens only when the
            // preferences hold no id yet.
            if (deviceId != null) {
                return new DeviceId(deviceId);
            }

            // A null deviceInfo falls back to the shared DeviceInfo instance.
            String androidId = (deviceInfo == null ? DeviceInfo.getInstance() : deviceInfo).getAndroidId(context);

            if ((androidId == null) || (androidId.length() <= 8)) {
                // no usable Android ID, fall back to a random id
                deviceId = generateRandomId();
            } else {
                deviceId = hashDeviceId(androidId);
            }

            // Saving the id before returning means later runs read it back instead of deriving a
            // different one.
            preferences.edit().putString("deviceId", deviceId).apply();

            return new DeviceId(deviceId);
        });
    }

    String getDeviceId() {
        return deviceId;
    }

    synchronized static DeviceId getInstance(Context context) {
        if (instance == null) {
            instance = DeviceId.createDeviceId(context, null);
        }

        return instance;
    }

    private static String hashDeviceId(String message) {
        final String secret = "DEVICE_ID_SALT_PLACEHOLDER";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // The prefix with the salt is fed in first and the Android ID second, so the digest
            // covers both.
            digest.update(("belriZaDeviceId:" + secret + ":").getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(message.getBytes(StandardCharsets.UTF_8));

            StringBuilder builder = new StringBuilder(hash.length * 2 + 3).append("ah_");
            for (byte h : hash) {
                // Each byte is split into its high and low nibbles. The & 0xf mask removes sign
                // extension, so negative bytes still index 0 to 15. Example: byte -1 becomes "ff",
                // and 32 digest bytes give "ah_" plus 64 lowercase hex characters.
                builder.append(HEX_DIGITS[(h >> 4) & 0xf]).append(HEX_DIGITS[h & 0xf]);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 the id becomes random, so it no longer depends on the Android ID.
            return generateRandomId();
        }
    }

    private DeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private static String generateRandomId() {
        // Removing the four dashes leaves 32 hex characters, so the id is 35 characters in all.
        return "ar_"+ UUID.randomUUID().toString().replaceAll("-", "");
    }
}
