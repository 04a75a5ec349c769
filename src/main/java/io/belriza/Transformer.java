/*
 * Single-method hook that maps one untyped value to another.
 */
package io.belriza;

interface Transformer {
    Object transform(Object value);
}
