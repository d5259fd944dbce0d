/*
 * Every caller of getInstance reaches the same executor, which is created when the class loads.
 */
package com.startapp.networkTest.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the network test's background work.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * A cached pool starts threads as needed and reuses idle ones, so submitted tasks don't wait
     * behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
