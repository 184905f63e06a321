/*
 * Lazily creates one shared single-thread executor on first request. Synchronization makes
 * concurrent first calls get the same instance, so submitted jobs run one at a time.
 */
package com.lanrilor.credentialext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CredentialExecutors {
    private static ExecutorService executor = null;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        return executor;
    }
}
