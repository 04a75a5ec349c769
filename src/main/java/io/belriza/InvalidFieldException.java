/*
 * One constructor takes a minimum and a maximum length, the other only a maximum. The value is
 * copied into the message as it is: ("userId", "é", 1, 4096, "ASCII") reads "Invalid userId 'é':
 * expected 1 to 4096 ASCII characters".
 */
package io.belriza;

/**
 * A value that breaks its field's rules: its length range and its character set.
 */
public class InvalidFieldException extends Exception {
    InvalidFieldException(String field, String value, int minLength, int maxLength, String charset) {
        super("Invalid " + field + " '" + value + "': expected " + minLength + " to " + maxLength + " " + charset + " characters");
    }

    InvalidFieldException(String field, String value, int maxLength, String charset) {
        super("Invalid " + field + " '" + value + "': expected at most " + maxLength + " " + charset + " characters");
    }
}
