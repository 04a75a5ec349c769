/*
 * Extends LoggerFields with one with overload for each primitive type, plus String and Throwable,
 * and each overload returns the builder. getFields is a String-to-String map, so every value is
 * stored as text.
 */
package io.belriza;

/**
 * Adds named values; each call returns the builder, so calls can be chained.
 */
interface LoggerFieldsBuilder extends LoggerFields {
    LoggerFieldsBuilder with(String name, byte value);

    LoggerFieldsBuilder with(String name, char value);

    LoggerFieldsBuilder with(String name, double value);

    LoggerFieldsBuilder with(String name, float value);

    LoggerFieldsBuilder with(String name, int value);

    LoggerFieldsBuilder with(String name, long value);

    LoggerFieldsBuilder with(String name, String value);

    LoggerFieldsBuilder with(String name, Throwable t);

    LoggerFieldsBuilder with(String name, short value);

    LoggerFieldsBuilder with(String name, boolean value);
}
