/*
 * Holds a name, a dimension map and a unit. The constructor stores the given map reference without
 * copying it, and the class has no getters.
 */
package io.belriza;

import java.util.Map;

/**
 * A named measurement, its dimensions and its unit.
 */
class Metric {
    private final String name;
    private final Map<String, String> dimensions;
    private final MetricUnit unit;

    Metric(String name, Map<String, String> dimensions, MetricUnit unit) {
        this.name = name;
        this.dimensions = dimensions;
        this.unit = unit;
    }
}
