package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread, now or after a delay, or on a background thread.
 */
public final class BackgroundExecutor {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sBackground = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static void executeOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void executeOnMainThread(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    public static void executeOnBackground(Runnable runnable) {
        sBackground.execute(runnable);
    }

    /** Drops the runnable if it still waits for the main thread. */
    public static void cancel(Runnable runnable) {
        sMainHandler.removeCallbacks(runnable);
    }
}
