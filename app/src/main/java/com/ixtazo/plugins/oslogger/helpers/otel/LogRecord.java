/*
 * One OTLP log entry: its time, severity as number and text, a body, attributes, optional flags
 * and trace and span IDs. The boxed Integer fields may be null, unlike the two long times.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

public class LogRecord {
    /**
     * Nanoseconds since the Unix epoch, so a time in epoch milliseconds is multiplied by 1000000.
     */
    private final long timeUnixNano;
    private final long observedTimeUnixNano;
    /**
     * The OTLP severity number. The engine test expects 9 for INFO logs and 17 for ERROR logs.
     */
    private final Integer severityNumber;
    private final String severityText;
    private final Value body;
    private final List<Attribute> attributes;
    private final Integer droppedAttributesCount;
    private final Integer flags;
    private final String traceId;
    private final String spanId;

    /**
     * The log's time is also its observed time.
     */
    public LogRecord(long timeUnixNano, Integer severityNumber, String severityText, Value body, List<Attribute> attributes,
                     Integer droppedAttributesCount, Integer flags, String traceId, String spanId) {
        this.timeUnixNano = timeUnixNano;
        this.observedTimeUnixNano = timeUnixNano;
        this.severityNumber = severityNumber;
        this.severityText = severityText;
        this.body = body;
        this.attributes = attributes;
        this.droppedAttributesCount = droppedAttributesCount;
        this.flags = flags;
        this.traceId = traceId;
        this.spanId = spanId;
    }
}
