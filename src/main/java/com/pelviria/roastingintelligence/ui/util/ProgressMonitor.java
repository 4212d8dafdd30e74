/*
 * Progress task that waits for a CompletableFuture. It checks every 200 ms until the future is
 * done, then returns its result.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.CompletableFuture;

import javafx.stage.Stage;

public class ProgressMonitor<T> extends ProgressTask<T> {

    private CompletableFuture<T> future;

    public ProgressMonitor(Stage stage, CompletableFuture<T> future) {
        super(stage);
        this.future = future;
    }

    @Override
    protected T call() throws Exception {
        while (!future.isDone()) {
            Thread.sleep(200);
        }

        // If the future failed or was cancelled, get throws and the task fails.
        return future.get();
    }
}
