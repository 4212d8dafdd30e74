package org.pelviria.roastingintelligence.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Daemon thread that takes each finished task from a CompletionService and calls get on it, so an
 * exception thrown inside a task is logged instead of going unseen. It loops until interrupted.
 * Because it is a daemon thread, it does not keep the JVM running.
 */
public class TaskCompletionLogger extends Thread {

    private static final String LOG_MESSAGE = "Error executing task";
    private final Log _log = LogFactory.getLog(TaskCompletionLogger.class);
    private final CompletionService<?> _completionService;

    public TaskCompletionLogger(CompletionService<?> completionService) {
        super(TaskCompletionLogger.class.getSimpleName());
        setDaemon(true);
        _completionService = completionService;
    }

    @Override
    public void run() {
        // take blocks until a task finishes, so the loop idles without spinning.
        while (!isInterrupted()) {
            try {
                Future<?> future = _completionService.take();
                if (future != null) {
                    // Get it in order to see if it threw an exception!
                    future.get();
                }
            } catch (CancellationException ex) {
                // A cancelled task is logged and the loop goes on with the next one.
                _log.warn("Task cancelled", ex);
            } catch (InterruptedException ex) {
                // An interrupt while blocked in take or get ends the loop after this iteration.
                _log.warn("Task Completion logger interrupted", ex);
                // Restore the interrupt flag so the loop terminates
                interrupt();
            } catch (ExecutionException ex) {
                // The failure and its stack trace are logged once, at the most verbose level
                // enabled among debug, info and warn; if none is enabled, it is dropped.
                if (_log.isDebugEnabled()) {
                    _log.debug(LOG_MESSAGE, ex);
                } else if (_log.isInfoEnabled()) {
                    _log.info(LOG_MESSAGE, ex);
                } else if (_log.isWarnEnabled()) {
                    _log.warn(LOG_MESSAGE, ex);
                }
            }
        }
    }

}
