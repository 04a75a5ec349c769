/*
 * Milliseconds is the only unit defined, so every Metric records a duration.
 */
package io.belriza;

enum MetricUnit {
    MILLISECONDS
}
