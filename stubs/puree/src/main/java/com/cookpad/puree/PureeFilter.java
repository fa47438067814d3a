/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree;

import com.google.gson.JsonObject;

/**
 * Changes a log before it is kept; returning null drops it.
 */
public interface PureeFilter {
    JsonObject apply(JsonObject log);
}
