/*
 * Collects named log fields as strings in a map. Each primitive overload converts its value to
 * text and delegates to the String overload, which stores it and returns the builder for chaining.
 * A Throwable adds its full stack trace under the given name, plus short message entries for it
 * and up to four causes. getFields returns a read-only view of the live map, so it also reflects
 * fields added later.
 */
package io.belriza;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class MapLoggerFieldsBuilder implements LoggerFieldsBuilder {
    /**
     * Raw HashMap, so a repeated name overwrites the earlier value.
     */
    private final Map entries = new HashMap();

    @Override
    public LoggerFieldsBuilder with(String name, byte value) {
        return with(name, Byte.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, char value) {
        // Chars are stored inside single quotes, so the char a becomes the text 'a'.
        return with(name, "'" + value + "'");
    }

    @Override
    public LoggerFieldsBuilder with(String name, double value) {
        return with(name, Double.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, float value) {
        return with(name, Float.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, int value) {
        return with(name, Integer.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, long value) {
        return with(name, Long.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, String value) {
        entries.put(name, value);
        return this;
    }

    @Override
    public LoggerFieldsBuilder with(String name, Throwable t) {
        Throwable current = t;
        StringWriter trace = new StringWriter();
        // t must be non-null, because printStackTrace is called on it before the loop checks
        // current.
        t.printStackTrace(new PrintWriter(trace));
        entries.put(name, trace.toString());
        StringBuilder causeIdentifier = new StringBuilder(name);
        // At most five levels are recorded. With the name err, the keys run err_message,
        // err_cause_message and so on, up to err_cause_cause_cause_cause_message.
        for (int i = 0; current != null && i < 5; ++i) {
            StringBuilder causeName = new StringBuilder(current.getClass().getName());
            if (current.getMessage() != null) {
                causeName.append(": ").append(current.getMessage());
            }
            if (causeName.length() > 255) { // Limit name to 255 characters + 3 dots to indicate truncation
                causeName.setLength(255);
                causeName.append("...");
            }
            entries.put(causeIdentifier + "_message", causeName.toString());
            current = current.getCause();
            causeIdentifier.append("_cause");
        }
        return this;
    }

    @Override
    public LoggerFieldsBuilder with(String name, short value) {
        return with(name, Short.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(String name, boolean value) {
        return with(name, Boolean.toString(value));
    }

    @Override
    public Map getFields() {
        return Collections.unmodifiableMap(entries);
    }
}
