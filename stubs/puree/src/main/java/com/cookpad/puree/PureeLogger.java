/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Hands each log to every registered output.
 */
public class PureeLogger {

    private final List<PureeBufferedOutput> outputs = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public void register(PureeBufferedOutput output) {
        output.initialize(executor);
        outputs.add(output);
    }

    public void send(JsonObject log) {
        // Each output gets its own copy, since filters may change the log they are given.
        for (PureeBufferedOutput output : outputs) {
            output.receive(log.deepCopy());
        }
    }
}
