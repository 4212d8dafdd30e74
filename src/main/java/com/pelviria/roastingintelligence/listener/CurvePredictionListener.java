/*
 * Keeps a predicted continuation of the bean temperature curve in targetModel up to date while a
 * roast is recorded. Each curve change from a source with at least THRESHOLD points, while the
 * listener is enabled, goes through a throttled scheduleUpdate. That method snapshots the bean
 * curve and the optional gas curve and runs roastingManager.predictCurve on the manager's
 * executor. The results are written into targetModel on the JavaFX thread, one point per second
 * after a reference time. clear() waits for any running request before emptying the target.
 */
package com.pelviria.roastingintelligence.listener;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class CurvePredictionListener implements CurveModelListener {

    /**
     * Milliseconds. This is the default request interval and also the divisor that turns request
     * latency into a count of prediction points to skip.
     */
    private static final long PREDICTION_INTERVAL = 1000;

    /**
     * Minimum number of points the source curve must hold before any prediction is requested.
     */
    public static final int THRESHOLD = 60;

    private final Log log = LogFactory.getLog(CurvePredictionListener.class);

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final CurveModel targetModel;
    /**
     * Wall-clock millis of the last accepted request; -1 lets the first call pass the throttle.
     */
    private volatile long lastUpdate = -1;
    private volatile long requestInterval = PREDICTION_INTERVAL;
    /**
     * Handle of the newest prediction task, used to avoid overlapping requests and by clear() to
     * wait for completion.
     */
    private volatile ScheduledFuture<Void> predictionFuture;

    private final SimpleBooleanProperty enabledProperty = new SimpleBooleanProperty(true);

    public CurvePredictionListener(RoastingManager roastingManager, RoastingModel roastingModel, CurveModel targetModel) {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.targetModel = targetModel;
    }

    public long getRequestInterval() {
        return requestInterval;
    }

    public void setRequestInterval(long requestInterval) {
        this.requestInterval = requestInterval;
    }

    private synchronized void scheduleUpdate(final CurveModel curveModel) {
        long now = NanoTime.currentTimeMillis();
        // A call is accepted only if at least requestInterval - 500 ms have passed: with
        // requestInterval 1000 and lastUpdate 10000, a call at 10400 is dropped and one at 10500
        // proceeds.
        if (now - (requestInterval - 500) >= lastUpdate) {
            lastUpdate = now;
            // Predictions are anchored one interval after the newest measured point, e.g. last key
            // 90000 and interval 1000 give 91000.
            final Long referenceTime = curveModel.getValues().lastKey() + requestInterval;

            // While a request is still running, no new one is started. Instead, predicted points
            // at or before the new reference time are dropped, and ascending key order lets the
            // loop stop at the first later key.
            if (predictionFuture != null && !predictionFuture.isDone()) {
                Iterator<Long> it = targetModel.getValues().keySet().iterator();
                while (it.hasNext() && it.next() <= referenceTime) it.remove();

                targetModel.fireCurveChanged();
                return;
            }

            final CurveModel beanModel = roastingModel.getCurves().get("beanTemperature");

            // The snapshots are taken here so the background task does not read the live curve
            // maps; the gas curve stays empty when the model has none.
            final SortedMap<Long, Double> beanCurve = new TreeMap<>(beanModel.getValues());
            final SortedMap<Long, Double> gasCurve = new TreeMap<>();
            if (roastingModel.getCurves().containsKey("gas")) {
                gasCurve.putAll(roastingModel.getCurves().get("gas").getValues());
            }

            predictionFuture = roastingManager.getExecutor().schedule(() -> {
                try {
                    long requestStart = NanoTime.currentTimeMillis();
                    double[] predictions = roastingManager.predictCurve(
                            roastingModel.getMachine(),
                            roastingModel.getRoast().getStartWeight(),
                            beanModel.getUnit(),
                            beanCurve,
                            gasCurve);

                    if (predictions == null) {
                        return null;
                    }

                    // Skips publishing when the worker thread was interrupted, e.g. by
                    // cancellation; Thread.interrupted also clears the flag.
                    if (Thread.interrupted()) {
                        return null;
                    }

                    Platform.runLater(() -> {
                        // With debug logging on, earlier predictions are kept so successive runs
                        // stay visible together.
                        if (!log.isDebugEnabled()) {
                            targetModel.getValues().clear();
                        }
                        // Points whose time already passed while the request ran are skipped: a
                        // 2300 ms round trip gives offset 2, so predictions[0] and predictions[1]
                        // are not drawn.
                        long delay = NanoTime.currentTimeMillis() - requestStart;
                        int offset = (int) (delay / PREDICTION_INTERVAL);
                        // Re-checked here because the listener may have been disabled while the
                        // request ran.
                        if (enabledProperty.get()) {
                            for (int i = offset; i < predictions.length; i++) {
                                // Point i lands i seconds after referenceTime.
                                targetModel.getValues().put(referenceTime + i * 1000L, predictions[i]);
                            }

                            targetModel.fireCurveChanged();
                        }
                    });
                } catch (Throwable t) {
                    // Failures are only logged; the future then completes, so the next accepted
                    // call can start a fresh request.
                    log.error("Error getting curve prediction", t);
                }

                return null;
            }, 0, TimeUnit.SECONDS);
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        if (enabledProperty.get() && source.getValues().size() >= THRESHOLD) scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        if (enabledProperty.get() && source.getValues().size() >= THRESHOLD) scheduleUpdate(source);
    }

    public void clear() {
        // Polls every 20 ms until the running request finishes; an interrupt is only logged and
        // waiting continues.
        while (predictionFuture != null && !predictionFuture.isDone()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                log.error("Error waiting for curve prediction update to finish");
            }
        }

        targetModel.getValues().clear();
        targetModel.fireCurveChanged();
    }

    /**
     * Switching this off stops new requests and keeps a pending result from being drawn; existing
     * points stay until clear().
     */
    public BooleanProperty getEnabledProperty() {
        return enabledProperty;
    }
}
