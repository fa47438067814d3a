package com.ixtazo.plugins.oslogger.helpers.otel;

/**
 * An OTLP AnyValue: only the field of the value's kind is set, the others stay out of the JSON.
 */
public class Value {
    private String stringValue;
    private Long intValue;
    private Double doubleValue;
    private Boolean boolValue;

    public Value(String value) {
        this.stringValue = value;
    }

    public Value(Number value) {
        double number = value.doubleValue();
        // Whole numbers are sent as integers, others as doubles.
        if (number == Math.rint(number) && !Double.isInfinite(number)) {
            this.intValue = value.longValue();
        } else {
            this.doubleValue = number;
        }
    }

    public Value(Boolean value) {
        this.boolValue = value;
    }
}
