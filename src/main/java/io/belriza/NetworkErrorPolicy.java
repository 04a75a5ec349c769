/*
 * Treats failures showing the network cannot be reached as recoverable, in addition to everything
 * the default policy accepts. isNetworkUnreachable walks the cause chain looking for an
 * ENETUNREACH errno, an UnknownHostException or a ConnectException.
 */
package io.belriza;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.net.ConnectException;
import java.net.UnknownHostException;

class NetworkErrorPolicy implements ErrorClassifier {
    private static final ErrorClassifier INSTANCE = new NetworkErrorPolicy();

    static ErrorClassifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isRecoverable(Throwable throwable) {
        return NetworkErrorPolicy.isNetworkUnreachable(throwable) || DefaultErrorPolicy.getInstance().isRecoverable(throwable);
    }

    static boolean isNetworkUnreachable(Throwable throwable) {
        if (throwable == null) return false;
        if (throwable instanceof ErrnoException) {
            // Only ENETUNREACH counts. An ErrnoException carrying any other errno returns false at
            // once, without looking at its cause.
            return ((ErrnoException)throwable).errno == OsConstants.ENETUNREACH;
        }
        if (throwable instanceof UnknownHostException) {
            return true;
        }
        if (throwable instanceof ConnectException) {
            return true;
        }
        // Recursion ends with false once getCause returns null.
        return isNetworkUnreachable(throwable.getCause());
    }
}
