/*
 * Wraps the moment an event happened and formats dates as UTC ISO 8601 text.
 */
package io.belriza.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The event being serialized: when it happened, and how its dates are written.
 */
public class EventData {
    private final Date happenedAt;

    public EventData(Date happenedAt) {
        this.happenedAt = happenedAt;
    }

    public Date getHappenedAt() {
        return happenedAt;
    }

    /**
     * ISO 8601 in UTC with milliseconds, e.g. "2024-05-01T12:30:00.000Z".
     */
    public String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is literal text, so only this UTC zone makes it correct. For
        // example, Date(5_000) gives "1970-01-01T00:00:05.000Z".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
