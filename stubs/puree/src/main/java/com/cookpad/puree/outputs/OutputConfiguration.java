/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree.outputs;

/**
 * What an output sets in PureeBufferedOutput.configure.
 */
public class OutputConfiguration {

    long flushInterval = 120000;
    int logsPerRequest = 100;
    int maxRetryCount = 5;

    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void setLogsPerRequest(int logsPerRequest) {
        this.logsPerRequest = logsPerRequest;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
}
