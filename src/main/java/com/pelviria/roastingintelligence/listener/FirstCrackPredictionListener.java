/*
 * Requests a first crack time prediction from roastingManager as the bean curve grows and shows it
 * as an annotation on the roast chart. Curve notifications at or after START_TIME go through
 * scheduleUpdate, which throttles by curve time, snapshots the bean curve and runs
 * predictFirstCrack on the manager's executor. The shifted result is cached in lastPredictions and
 * applied on the JavaFX thread. Predictions stay enabled until a firstCrack comment arrives or
 * smart predictions are switched off. The annotation is visible only once first crack is predicted
 * within SHOW_AHEAD_TIME, and getLastPrediction exposes the cached middle value to other
 * listeners.
 */
package com.pelviria.roastingintelligence.listener;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

public class FirstCrackPredictionListener implements CurveModelListener, CommentListener {

    private final Log log = LogFactory.getLog(FirstCrackPredictionListener.class);

    /**
     * Curve-time milliseconds between requests.
     */
    private static final long PREDICTION_INTERVAL = 10_000;
    /**
     * A middle prediction closer than this to the newest curve time marks first crack as upcoming.
     */
    private static final long SHOW_AHEAD_TIME = 180_000;
    /**
     * No requests are made before the curve reaches this time.
     */
    private static final long START_TIME = 120_000;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final CurveChart roastingChart;
    private final CurveModel targetModel;

    private volatile long lastUpdate = 0;
    /**
     * Latest three-value prediction in curve time; it is written by the worker and read on the
     * JavaFX thread.
     */
    private volatile long[] lastPredictions;

    private final SimpleBooleanProperty firstCrackMarked = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty firstCrackUpcoming = new SimpleBooleanProperty(false);

    private final BooleanBinding enabledProperty;
    private final BooleanBinding visibleProperty;
    private final SimpleBooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

    public FirstCrackPredictionListener(RoastingManager roastingManager, RoastingModel roastingModel, CurveChart roastingChart, CurveModel targetModel) {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.roastingChart = roastingChart;
        this.targetModel = targetModel;

        // Enabled until first crack is marked by a comment or smart predictions are turned off;
        // visibility additionally needs an upcoming first crack.
        this.enabledProperty = firstCrackMarked.not().and(smartPredictionsEnabledProperty);
        this.visibleProperty = this.enabledProperty.and(firstCrackUpcoming);
        // Hides the chart annotation when visibility drops, and redraws or refreshes it through
        // show() when visibility returns.
        this.visibleProperty.addListener((v, o, n) -> {
            if (!n) {
                roastingChart.removeFirstCrackPredictionAnnotation();
            } else show();
        });

        // Registers for comments so a firstCrack event can switch predictions off.
        this.roastingModel.addCommentListener(this);
    }

    private synchronized void scheduleUpdate(CurveModel curveModel) {
        if (!enabledProperty.get()) return;

        // Throttling uses the curve's own time, not wall-clock time.
        long now = curveModel.getValues().lastKey();
        if (now <= 0) return;
        if (now - PREDICTION_INTERVAL < lastUpdate) return;

        // Rounded down to a multiple of the interval: now 125300 stores 120000, so the next
        // request happens once the curve reaches 130000.
        lastUpdate = (now / PREDICTION_INTERVAL) * PREDICTION_INTERVAL;

        // Copies only keys from 0 upward, so points before roast start are left out.
        SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));

        roastingManager.getExecutor().schedule(() -> {
            try {
                long[] predictions = roastingManager.predictFirstCrack(
                        roastingModel.getMachine(),
                        roastingModel.getRoast().getStartWeight(),
                        curveModel.getUnit(),
                        beanCurve
                );
                if (predictions == null) return null;

                if (Thread.interrupted()) return null;

                // Predictions are offset by the sample count rounded down to tens and read as
                // seconds: 127 samples give 120000 ms.
                long referenceTime = (beanCurve.size() / 10) * 10 * 1000L;
                for (int i = 0; i < predictions.length; i++) predictions[i] += referenceTime;

                // Cached before the JavaFX update so show() and getLastPrediction see it even
                // while the annotation is hidden.
                lastPredictions = predictions;

                Platform.runLater(() -> {
                    // firstCrackUpcoming is set only here and never reset, so once the middle
                    // prediction falls within three minutes it stays true.
                    if (predictions[1] - now < SHOW_AHEAD_TIME) firstCrackUpcoming.set(true);

                    if (visibleProperty.get()) {
                        roastingChart.setFirstCrackPredictionAnnotation(predictions[0], predictions[1], predictions[2]);
                    }
                });
            } catch (Throwable t) {
                log.error("Error getting first crack prediction", t);
            }
            return null;
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // The emptiness check also guards lastKey, which throws on an empty sorted map.
        if (!source.getValues().isEmpty() && source.getValues().lastKey() >= START_TIME) scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        if (!source.getValues().isEmpty() && source.getValues().lastKey() >= START_TIME) scheduleUpdate(source);
    }

    public void show() {
        // Reuses the cached prediction if the target curve is still inside the current interval;
        // otherwise a new request is made.
        long now = targetModel.getValues().lastKey();
        if (now <= 0) return;
        if (now - PREDICTION_INTERVAL < lastUpdate && lastPredictions != null) {
            roastingChart.setFirstCrackPredictionAnnotation(lastPredictions[0], lastPredictions[1], lastPredictions[2]);
        } else {
            scheduleUpdate(targetModel);
        }
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return smartPredictionsEnabledProperty;
    }

    public Long getLastPrediction() {
        // Middle of the three cached values; null until the first prediction arrives.
        return lastPredictions == null ? null : lastPredictions[1];
    }


    @Override
    public void commentAdded(RoastingComment comment) {
        // Marking first crack disables predictions and, through the visibility listener, removes
        // the annotation. Updates and removals of comments are ignored, so this is not undone.
        if ("firstCrack".equals(comment.getEvent())) firstCrackMarked.set(true);
    }

    @Override
    public void commentUpdated(RoastingComment comment) {
    }

    @Override
    public void commentRemoved(RoastingComment comment) {
    }
}
