/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once an interval has passed, and again after each retryLater, until reset or until
 * maxRetryCount retries are used up (-1: no limit).
 */
public class RetryableTaskRunner {

    private final Runnable task;
    private final long interval;
    private final int maxRetryCount;
    private final ScheduledExecutorService executor;

    private ScheduledFuture<?> future;
    private int retryCount;

    public RetryableTaskRunner(Runnable task, long interval, int maxRetryCount, ScheduledExecutorService executor) {
        this.task = task;
        this.interval = interval;
        this.maxRetryCount = maxRetryCount;
        this.executor = executor;
    }

    /**
     * Schedules the task unless it is already waiting or running.
     */
    public synchronized void tryToStart() {
        if (future == null || future.isDone()) {
            future = executor.schedule(task, interval, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void retryLater() {
        if (maxRetryCount >= 0 && retryCount >= maxRetryCount) {
            // Given up until the next tryToStart.
            reset();
            return;
        }
        retryCount++;
        future = executor.schedule(task, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void reset() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        retryCount = 0;
    }
}
