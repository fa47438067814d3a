/*
 * A key paired with a Value, forming one attribute of an OTLP log record or resource.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

public class Attribute {
    private final String key;
    private final Value value;

    public Attribute(String key, Value value) {
        this.key = key;
        this.value = value;
    }
}
