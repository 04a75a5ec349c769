/*
 * isEmpty treats null and zero-length text the same way. Text made only of whitespace counts as
 * not empty.
 */
package io.belriza;

final class StringUtils {
    private StringUtils() {
    }

    static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
