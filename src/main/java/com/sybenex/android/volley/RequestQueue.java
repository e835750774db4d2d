package com.sybenex.android.volley;

import com.sybenex.android.volley.toolbox.StringRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on a small pool of daemon worker threads.
 */
public class RequestQueue {
    private static final int THREAD_COUNT = 4;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestQueue");
            // daemon threads never keep the process (or a test JVM) alive
            thread.setDaemon(true);
            return thread;
        }
    });

    public void add(StringRequest request) {
        mExecutor.execute(request);
    }
}
