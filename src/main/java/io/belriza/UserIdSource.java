/*
 * BelriZa is the only constant; no other source is defined.
 */
package io.belriza;

/**
 * Who provides the user id.
 */
enum UserIdSource {
    BelriZa
}
