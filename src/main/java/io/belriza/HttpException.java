/*
 * Wraps any failure cause under one fixed HTTP failure message.
 */
package io.belriza;

@SuppressWarnings("WeakerAccess")
class HttpException extends Exception {

    HttpException(Throwable cause) {
        super("HTTP request failed", cause);
    }
}
