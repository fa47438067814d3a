package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

/**
 * The body of an OTLP/JSON logs request.
 */
public class Payload {
    /**
     * Holds one ResourceLog for each resource that is sent.
     */
    private final List<ResourceLog> resourceLogs;

    public Payload(List<ResourceLog> resourceLogs) {
        this.resourceLogs = resourceLogs;
    }
}
