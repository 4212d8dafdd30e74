/*
 * Runs a JavaFX Task behind a progress alert over the given stage, and the alert's cancel action
 * cancels the task with interruption. The lifecycle hooks drive the UI in turn: scheduled shows
 * the centred alert, running starts the optional animation, done pauses it and closes the alert,
 * and the success, cancel and failure hooks only log. Subclasses supply call(). The constructors
 * without a title use the text "Syncing data ...".
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Displays a progress alert while the task is running and allows to cancel the task. An animation can
 * be played while the task is running.
 */
public abstract class ProgressTask<T> extends Task<T> {
    /**
     * getClass() names the concrete subclass, so log entries show which task ran.
     */
    private final Log log = LogFactory.getLog(getClass());

    private final Stage stage;
    private final Animation animation;
    private final Alert alert;

    public ProgressTask(Stage stage) {
        this(stage, Messages.m_("Syncing data ..."), null);
    }

    public ProgressTask(Stage stage, Animation animation) {
        this(stage, Messages.m_("Syncing data ..."), animation);
    }

    public ProgressTask(Stage stage, String title) {
        this(stage, title, null);
    }

    public ProgressTask(Stage stage, String title, Animation animation) {
        this.stage = stage;
        this.animation = animation;
        // cancel(true) interrupts the worker thread as well as moving the task to CANCELLED.
        this.alert = JavaFxUtil.createProgressAlert(stage, title, () -> cancel(true));
    }

    @Override
    protected void scheduled() {
        JavaFxUtil.center(stage, alert).show();
    }

    @Override
    protected void running() {
        if (this.animation != null) {
            this.animation.play();
        }
    }

    @Override
    protected void done() {
        if (this.animation != null) {
            // done() comes from FutureTask and may run on the worker thread, whereas JavaFX calls
            // the other hooks on the FX thread. For that reason the animation and the alert are
            // touched only through Platform.runLater.
            Platform.runLater(this.animation::pause);
        }

        Platform.runLater(alert::close);
    }

    @Override
    protected void succeeded() {
        log.info("Task completed successfully");
    }

    @Override
    protected void cancelled() {
        log.info("Task cancelled");
    }

    @Override
    protected void failed() {
        // At info level only the exception message is logged; the stack trace is logged at debug
        // only when info is off.
        if (log.isInfoEnabled()) {
            log.info("Task failed: " + getException().getMessage());
        } else if (log.isDebugEnabled()) {
            log.debug("Task failed", getException());
        }
    }
}
