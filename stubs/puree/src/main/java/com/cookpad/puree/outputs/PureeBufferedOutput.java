/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree.outputs;

import com.cookpad.puree.PureeFilter;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.internal.RetryableTaskRunner;
import com.cookpad.puree.storage.PureeStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps the logs it receives and sends them in batches: a flush runs flushInterval after a log
 * arrives, and again after each failed batch, up to maxRetryCount times.
 */
public abstract class PureeBufferedOutput {

    protected final PureeStorage storage = new PureeStorage();

    private final List<PureeFilter> filters = new ArrayList<>();
    private final OutputConfiguration conf = new OutputConfiguration();
    private RetryableTaskRunner flushTask;

    public PureeBufferedOutput withFilters(PureeFilter... filters) {
        this.filters.addAll(Arrays.asList(filters));
        return this;
    }

    /**
     * Called by PureeLogger when the output is registered, after the output's constructor.
     */
    public void initialize(ScheduledExecutorService executor) {
        configure(conf);
        flushTask = new RetryableTaskRunner(this::flush, conf.flushInterval, conf.maxRetryCount, executor);
    }

    public void configure(OutputConfiguration conf) {
    }

    public void receive(JsonObject log) {
        for (PureeFilter filter : filters) {
            log = filter.apply(log);
            if (log == null) {
                return;
            }
        }
        storage.insert(log);
        flushTask.tryToStart();
    }

    public void flush() {
        // A batch that is still in flight holds the lock.
        if (!storage.lock()) {
            return;
        }
        final List<JsonObject> logs = storage.select(conf.logsPerRequest);
        if (logs.isEmpty()) {
            storage.unlock();
            return;
        }
        JsonArray batch = new JsonArray();
        logs.forEach(batch::add);
        emit(batch, new AsyncResult() {
            @Override
            public void success() {
                storage.delete(logs);
                storage.unlock();
                flushTask.reset();
                // Logs beyond this batch go in the next one.
                if (!storage.select(1).isEmpty()) {
                    flushTask.tryToStart();
                }
            }

            @Override
            public void fail() {
                storage.unlock();
                flushTask.retryLater();
            }
        });
    }

    public abstract String type();

    public abstract void emit(JsonArray logs, AsyncResult result);
}
