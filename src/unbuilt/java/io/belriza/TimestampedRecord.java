/*
 * Wraps an EventProcessor together with a timestamp; the one-argument constructor stores -1 as the
 * timestamp.
 */
package io.belriza;

class TimestampedRecord extends EventProcessor {
    private final long timestamp;

    TimestampedRecord(long timestamp, EventProcessor record) {
        super(record);
        this.timestamp = timestamp;
    }

    TimestampedRecord(EventProcessor record) {
        super(record);
        this.timestamp = -1;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
