/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree.storage;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-memory queue of an output's logs, oldest first. The lock keeps one batch in flight at a time.
 */
public class PureeStorage {

    /**
     * Logs are kept only in memory here, unlike Puree, which stores them in SQLite.
     */
    private final List<JsonObject> logs = new ArrayList<>();
    private final AtomicBoolean locked = new AtomicBoolean(false);

    public synchronized void insert(JsonObject log) {
        logs.add(log);
    }

    public synchronized List<JsonObject> select(int limit) {
        return new ArrayList<>(logs.subList(0, Math.min(limit, logs.size())));
    }

    public synchronized void delete(List<JsonObject> selected) {
        // By identity, so that equal logs that were not selected stay.
        for (JsonObject log : selected) {
            logs.removeIf(kept -> kept == log);
        }
    }

    public boolean lock() {
        return locked.compareAndSet(false, true);
    }

    public void unlock() {
        locked.set(false);
    }
}
