package com.valbevan.apm.metro.api;

/**
 * A series of numbers.
 */
public class NumericSeries extends Series<Number> {

    public NumericSeries(String id, String name, String shortName, String description, String unit) {
        super(id, name, shortName, description, unit);
    }

    public NumericSeries(String id, String name, String shortName, String description, String unit, int dataPoints) {
        super(id, name, shortName, description, unit, dataPoints);
    }
}
