/*
 * Reshapes a filtered log entry in place for sending. After the base filter, only INFO, WARNING,
 * ERROR and FATAL entries pass. Each gets an instant when missing and its type name, and its user
 * attributes move under "extra". Error and fatal entries also get device info merged into "extra",
 * and "source" is renamed to "moduleName". Returning null drops the entry.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.oslogger.enums.OSLogType;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;
import com.ixtazo.plugins.oslogger.helpers.OSUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSPureeSCFilter extends OSPureeBaseFilter {

    private final Gson gson;
    /**
     * Formats a missing instant as UTC with milliseconds, in the same pattern the OTLP filter
     * parses.
     */
    private final SimpleDateFormat sdf;

    public OSPureeSCFilter(Gson gson) {
        super();
        this.gson = gson;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonObject apply(JsonObject logJson) {
        JsonObject log = super.apply(logJson);

        if (log == null) {
            return null;
        }

        // Only send log types info, warning, error and critical (fatal)
        OSLogType logType = OSLogType.values()[logTypeIndex];

        // TRACE, VERBOSE and DEBUG are dropped by returning null.
        if (logType != OSLogType.INFO && logType != OSLogType.WARNING && logType != OSLogType.ERROR && logType != OSLogType.FATAL) {
            return null;
        }

        // get returns null when the key is absent, so any entry without an instant is stamped with
        // the current time.
        if (log.get("instant") == null) {
            log.addProperty("instant", sdf.format(new Date()));
        }

        log.addProperty("logType", logType.toString());

        // Move the custom user attributes to extra
        if (log.has("attributes")) {
            log.add("extra", log.get("attributes"));
            log.remove("attributes");
        }

        // For error or fatal (critical) logs, add the device info to extra
        if (logType == OSLogType.ERROR || logType == OSLogType.FATAL) {
            JsonObject errorAttributes = new JsonObject();

            // Gson serializes the device info into a tree before the merge.
            JsonObject deviceInfo = gson.toJsonTree(OSDeviceInfo.getInstance().getDeviceInfo()).getAsJsonObject();
            if (log.has("extra")) {
                JsonObject currentExtra =  log.getAsJsonObject("extra");
                // Existing user attributes are combined with the device info through
                // OSUtils.mergeInto, and the result replaces "extra".
                errorAttributes = OSUtils.mergeInto(currentExtra, deviceInfo);
            } else {
                errorAttributes = OSUtils.mergeInto(errorAttributes, deviceInfo);
            }
            log.add("extra", errorAttributes);
        }

        // Rename source to moduleName
        if (log.has("source")) {
            log.add("moduleName", log.get("source"));
            log.remove("source");
        }

        // Returns the same object the base filter returned, modified in place.
        return log;
    }
}
