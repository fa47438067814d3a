package com.ixtazo.plugins.oslogger.enums;

/**
 * A log carries its type as the ordinal, so the order of the constants must stay.
 */
public enum OSLogType {
    /**
     * Ordinals run from TRACE = 0 to FATAL = 6.
     */
    TRACE,
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL
}
