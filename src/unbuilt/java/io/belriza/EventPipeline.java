/*
 * AutoCloseable pipeline contract that accepts handlers, sinks and processors. A Handler receives
 * collections of start and end transactions plus a Kotlin Continuation, the parameter a suspending
 * function takes when called from Java.
 */
package io.belriza;

import java.util.Collection;

import kotlin.coroutines.Continuation;

public interface EventPipeline extends AutoCloseable {
    void addHandler(Handler onEvent);

    void addSink(EventSink sink);

    interface Handler {
        Object handle(Collection startTransactions, Collection endTransactions, Continuation continuation);
    }

    void addProcessor(EventProcessor eventProcessor);
}
