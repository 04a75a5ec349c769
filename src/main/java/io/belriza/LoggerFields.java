/*
 * This is the read side of log fields; LoggerFieldsBuilder adds the typed with(...) writers.
 */
package io.belriza;

import java.util.Map;

/**
 * Named values that go with a log message.
 */
public interface LoggerFields {
    Map<String, String> getFields();
}
