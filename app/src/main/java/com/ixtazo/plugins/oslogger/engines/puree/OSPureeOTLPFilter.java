/*
 * Turns a filtered log entry into an OpenTelemetry log record tree. apply first runs the base
 * filter and keeps only INFO, WARNING, ERROR and FATAL types. createLogRecord then builds a
 * LogRecord from the entry's instant, message, attributes and optional trace and span ids, and
 * Gson serializes it back into a JsonObject. The severity mapping, default attributes and
 * native-error check all read the inherited logTypeIndex field. An instant that cannot be parsed
 * drops the entry instead of throwing.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixtazo.plugins.oslogger.enums.OSLogType;
import com.ixtazo.plugins.oslogger.helpers.OSUtils;
import com.ixtazo.plugins.oslogger.helpers.otel.Attribute;
import com.ixtazo.plugins.oslogger.helpers.otel.LogRecord;
import com.ixtazo.plugins.oslogger.helpers.otel.SeverityNumber;
import com.ixtazo.plugins.oslogger.helpers.otel.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class OSPureeOTLPFilter extends OSPureeBaseFilter {

    private final Gson gson;
    /**
     * Parses the "instant" string in the UTC millisecond pattern set in the constructor; an
     * instant that does not match makes parse throw ParseException.
     */
    private final SimpleDateFormat sdf;

    public OSPureeOTLPFilter(Gson gson) {
        super();
        this.gson = gson;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonObject apply(JsonObject logJson) {
        JsonObject result = super.apply(logJson);

        if (result == null) {
            return null;
        }

        // logTypeIndex indexes OSLogType.values(), so it must lie within the enum's range or this
        // throws ArrayIndexOutOfBoundsException.
        OSLogType logType = OSLogType.values()[logTypeIndex];

        // TRACE, VERBOSE and DEBUG entries return null here, which drops them before any record is
        // built.
        if (logType != OSLogType.INFO && logType != OSLogType.WARNING && logType != OSLogType.ERROR && logType != OSLogType.FATAL) {
            return null;
        }

        try {
            LogRecord logRecord = createLogRecord(result);
            return gson.toJsonTree(logRecord).getAsJsonObject();
        } catch (ParseException e) {
            Log.w(this.getClass().getName(), "Could not parse log instant, dropping log", e);
            return null;
        }
    }

    LogRecord createLogRecord(JsonObject logJson) throws ParseException {
        // Falls back to the current time when the entry has no "instant".
        long timestamp = new Date().getTime();
        if (logJson.has("instant")) {
            Date date = sdf.parse(logJson.get("instant").getAsString());
            if (date != null) {
                timestamp = date.getTime();
            }
        }

        // Converts milliseconds to nanoseconds; for example, 1500 ms becomes 1,500,000,000.
        timestamp *= 1000000L;

        OSLogType logType = OSLogType.values()[logTypeIndex];

        // The number sent is the ordinal position of the chosen SeverityNumber constant, so
        // reordering that enum changes the value.
        Integer severityNumber = logSeverity(logType).ordinal();
        String severityText = logSeverityText(logType);
        // "message" is read without a has check, so an entry without it throws here.
        Value body = new Value(logJson.get("message").getAsString());

        JsonObject defaultMetadata = generateDefaultAttributes(logJson);
        // When the entry carries "attributes", they are combined with the defaults through
        // OSUtils.mergeInto; otherwise only the defaults are used.
        JsonObject mergedMetadata = logJson.has("attributes") ? OSUtils.mergeInto(defaultMetadata, logJson.get("attributes").getAsJsonObject()) : defaultMetadata;
        List<Attribute> attributes = attributesFromJsonObject(mergedMetadata);

        // No attributes are counted as dropped, and flags is fixed at 1; the trace and span ids
        // stay null when absent.
        Integer droppedAttributesCount = 0;
        Integer flags = 1;
        String traceId = logJson.has("traceId") ? logJson.get("traceId").getAsString() : null;
        String spanId = logJson.has("spanId") ? logJson.get("spanId").getAsString() : null;

        return new LogRecord(timestamp, severityNumber, severityText, body, attributes, droppedAttributesCount, flags, traceId, spanId);
    }

    /**
     * Maps each log type to an OpenTelemetry severity, giving VERBOSE TRACE2 so it stays apart
     * from TRACE; the final return covers any type the cases do not list.
     */
    SeverityNumber logSeverity(OSLogType type) {
        switch (type) {
            case TRACE:
                return SeverityNumber.SEVERITY_NUMBER_TRACE;
            case VERBOSE:
                return SeverityNumber.SEVERITY_NUMBER_TRACE2;
            case DEBUG:
                return SeverityNumber.SEVERITY_NUMBER_DEBUG;
            case INFO:
                return SeverityNumber.SEVERITY_NUMBER_INFO;
            case WARNING:
                return SeverityNumber.SEVERITY_NUMBER_WARN;
            case ERROR:
                return SeverityNumber.SEVERITY_NUMBER_ERROR;
            case FATAL:
                return SeverityNumber.SEVERITY_NUMBER_FATAL;
        }

        return SeverityNumber.SEVERITY_NUMBER_INFO;
    }

    /**
     * Gives the severity label: TRACE and VERBOSE share "Trace", and FATAL is labelled "Critical";
     * any unlisted type falls back to "Information".
     */
    String logSeverityText(OSLogType type) {
        switch (type) {
            case TRACE:
            case VERBOSE:
                return "Trace";
            case DEBUG:
                return "Debug";
            case INFO:
                return "Information";
            case WARNING:
                return "Warning";
            case ERROR:
                return "Error";
            case FATAL:
                return "Critical";
        }

        return "Information";
    }

    /**
     * Every record gets the visibility attribute set to 3; native error logs also get their
     * message and stack under the exception.* keys.
     */
    JsonObject generateDefaultAttributes(JsonObject logJson) {
        JsonObject defaultAttributes = new JsonObject();

        defaultAttributes.addProperty("ixtazo.otel.access.visibility", 3);

        if (isNativeErrorLog(logJson)) {
            defaultAttributes.addProperty("exception.message", logJson.get("message").getAsString());
            defaultAttributes.addProperty("exception.stacktrace", logJson.get("stack").getAsString());
        }

        return defaultAttributes;
    }

    /**
     * FATAL always counts as a native error, while ERROR counts only when the entry has a "stack"
     * field.
     */
    boolean isNativeErrorLog(JsonObject logJson) {
        OSLogType logType = OSLogType.values()[logTypeIndex];

        return logType == OSLogType.FATAL || (logType == OSLogType.ERROR && logJson.has("stack"));
    }

    /**
     * Converts each top-level entry into an Attribute under the same key, keeping only strings,
     * numbers and booleans.
     */
    List<Attribute> attributesFromJsonObject(JsonObject json) {
        List<Attribute> attributes = new ArrayList<>(json.entrySet().size());
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonPrimitive valueJson;
            try {
                valueJson = entry.getValue().getAsJsonPrimitive();
            } catch (IllegalStateException e) {
                continue;
            }

            if (valueJson.isString()) {
                attributes.add(new Attribute(entry.getKey(), new Value(valueJson.getAsString())));
            } else if (valueJson.isNumber()) {
                attributes.add(new Attribute(entry.getKey(), new Value(valueJson.getAsNumber())));
            } else if (valueJson.isBoolean()) {
                attributes.add(new Attribute(entry.getKey(), new Value(valueJson.getAsBoolean())));
            }
        }
        return attributes;
    }
}
