/*
 * Groups log records under the instrumentation scope that produced them, inside a ResourceLog.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

public class ScopeLog {
    private final InstrumentationScope scope;
    private final List<LogRecord> logRecords;

    public ScopeLog(InstrumentationScope scope, List<LogRecord> logRecords) {
        this.scope = scope;
        this.logRecords = logRecords;
    }
}
