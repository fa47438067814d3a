/*
 * Pairs one Resource with the scope groups of log records that came from it.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

public class ResourceLog {
    private final Resource resource;
    private final List<ScopeLog> scopeLogs;

    public ResourceLog(Resource resource, List<ScopeLog> scopeLogs) {
        this.resource = resource;
        this.scopeLogs = scopeLogs;
    }
}
