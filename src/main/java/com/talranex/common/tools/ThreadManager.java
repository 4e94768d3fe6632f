package com.talranex.common.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's thread pools: a cached pool for short jobs, single threads for file and network I/O. */
public class ThreadManager {
    private static final ExecutorService CACHE = Executors.newCachedThreadPool();
    private static final ExecutorService FILE = Executors.newSingleThreadExecutor();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    public static ExecutorService getCache() {
        return CACHE;
    }

    public static ExecutorService getFile() {
        return FILE;
    }

    public static ExecutorService getIO() {
        return IO;
    }
}
