/*
 * Stand-in for Puree, the log collector, which no registry serves: a small replacement written from
 * this project's calls, not Puree itself.
 */
package com.cookpad.puree.async;

/**
 * Given to an output with each batch; the output answers it once the batch is sent or has failed.
 */
public interface AsyncResult {
    void success();

    void fail();
}
