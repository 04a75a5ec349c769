/*
 * The four public checks all call isAscii and differ only in their length bounds, counted in
 * UTF-16 chars. Firebase app instance ids need 8 to 256, user ids 1 to 4096, and tracking ids and
 * tracking providers at most 4096.
 */
package io.belriza;

/**
 * The identity rules: a length range, and ASCII characters only. Null is never valid.
 */
final class Validator {
    private Validator() {
    }

    static boolean isValidFirebaseAppInstanceId(String value) {
        return isAscii(value, 8, 256);
    }

    static boolean isValidTrackingId(String value) {
        return isAscii(value, 0, 4096);
    }

    static boolean isValidTrackingProvider(String value) {
        return isAscii(value, 0, 4096);
    }

    static boolean isValidUserId(String value) {
        return isAscii(value, 1, 4096);
    }

    private static boolean isAscii(String value, int minLength, int maxLength) {
        if (value == null || value.length() < minLength || value.length() > maxLength) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // Any char above 0x7F fails the check, so "café" is rejected even though its length
            // fits.
            if (value.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }
}
