/*
 * Declares a closeable event store whose operations insert events, fetch a batch and mark it, mark
 * ids as sent and delete by id, each in Kotlin coroutine style: it takes a Continuation and
 * returns Object.
 */
package io.belriza;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface BatchFetcher extends AutoCloseable {

    public Object insert(Object event,  Continuation<? super Long> continuation);

    public Object insertAll(List<Object> events, Continuation<? super List<Long>> continuation);

    public Object markSent(List<Long> ids, Continuation<? super Unit> continuation);

    public Object deleteById(long id, Continuation<? super Unit> continuation);

    abstract class DefaultImpls {
        // Uses the default limit of 100 when the limit argument was omitted.
        public static Object fetchNextBatchAndMark(BatchFetcher fetcher, int limit, Continuation<? super List<Object>> continuation, int mask, Object handler) {
            // A non-null handler is refused before any fetch happens.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchNextBatchAndMark");
            }

            // Bit 1 of mask means limit was omitted, so mask 1 with limit 7 fetches 100, while
            // mask 0 with limit 7 fetches 7.
            return fetcher.fetchNextBatchAndMark(((mask & 1) != 0) ? 100 : limit, continuation);
        }
    }

    public Object fetchNextBatchAndMark(int limit, Continuation<? super List<Object>> continuation);
}
