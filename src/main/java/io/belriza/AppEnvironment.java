/*
 * Holds only the Endpoint enum, one constant per IP version. The private constructor means the
 * class is never instantiated.
 */
package io.belriza;

/**
 * The server endpoints that the SDK calls.
 */
final class AppEnvironment {
    private AppEnvironment() {
    }

    enum Endpoint {
        SIGN_IP_V4,
        SIGN_IP_V6
    }
}
