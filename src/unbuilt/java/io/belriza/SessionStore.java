/*
 * Coroutine-style session store contract. Each operation takes a Kotlin Continuation and returns
 * Object, which by the Kotlin convention is either the result or the COROUTINE_SUSPENDED marker.
 * It extends AutoCloseable, so implementations must also provide close.
 */
package io.belriza;

import android.content.Context;

import io.belriza.internal.AppVersion;

import kotlin.coroutines.Continuation;

public interface SessionStore extends AutoCloseable {
    Object init(Context context, Continuation continuation);
    Object send(AppVersion appVersion, Continuation continuation);
    Object setCode(Integer currentSignatureSerial, Continuation continuation);
    Object setToken(String signature, Continuation continuation);
    Object flush(Continuation continuation);
    Object setEnabled(boolean enabled, Continuation continuation);
    Object setDelay(long delayMillis, Continuation continuation);
    Object remove(String value, Continuation continuation);
    Object clear(Continuation continuation);
    Object load(String value, Continuation continuation);
    Object get(Continuation continuation);
    Object refresh(Continuation continuation);
    Object sync(Continuation continuation);
    Object stop(Continuation continuation);
    Object reset(Continuation continuation);
    /**
     * init and startSession are the only operations that take an Android Context.
     */
    Object startSession(Context context, ServerResponse serverResponse, Integer number, String value, Continuation continuation);
}
