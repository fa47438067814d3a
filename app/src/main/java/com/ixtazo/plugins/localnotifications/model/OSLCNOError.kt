/*
 * Failures that triggering a notification can report, such as an empty title.
 */
package com.ixtazo.plugins.localnotifications.model

enum class OSLCNOError {
    EMPTY_TITLE_ERROR
}
