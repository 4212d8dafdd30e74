/*
 * Runs a task on the JavaFX application thread after a delay. A single shared scheduler thread
 * waits out the delay, then hands the task to Platform.runLater.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class PlatfromScheduler {

    private static ScheduledExecutorService platformExecutor = Executors.newSingleThreadScheduledExecutor(new RenamingThreadFactory(
            PlatfromScheduler.class.getSimpleName()));

    public static void schedule(Runnable runnable, int delay, TimeUnit timeUnit) {
        platformExecutor.schedule(() -> {
            // Only the wait happens on the scheduler thread. The runnable itself always runs on
            // the FX thread.
            Platform.runLater(runnable);
        }, delay, timeUnit);
    }

    /**
     * After shutdown, further schedule calls are rejected by the executor.
     */
    public static void shutdown() {
        platformExecutor.shutdown();
    }

    private PlatfromScheduler() {
        // prevent instantiation
    }

}
