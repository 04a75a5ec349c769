/*
 * Contract with a start callback and a stop callback for implementers to act on.
 */
package io.belriza;

interface Lifecycle {
    void onStart();
    void onStop();
}
