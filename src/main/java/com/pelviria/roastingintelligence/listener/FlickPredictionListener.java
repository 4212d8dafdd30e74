/*
 * Estimates, shortly before the predicted first crack, whether the roast is heading for a flick,
 * and drives a FlickPredictionPanel from that estimate. The constructor checks the roast setup and
 * binds the panel's visibility, label, paragraph and icon to JavaFX properties. scheduleUpdate,
 * called from every curve notification, gates on start time, on a first crack predicted by
 * firstCrackPredictionListener, and on a 30 s curve-time interval. It then runs predictFlick on
 * the manager's executor with snapshots of the bean and gas curves. The returned value is stored
 * in flickPrediction on the JavaFX thread, and the bound panel properties follow it.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Messages;

public class FlickPredictionListener implements CurveModelListener {

    private final Log log = LogFactory.getLog(FlickPredictionListener.class);

    /**
     * Curve-time milliseconds between flick requests.
     */
    private static final long PREDICTION_INTERVAL = 30_000;
    /**
     * Flick requests start only once first crack is predicted less than this far ahead.
     */
    private static final long SHOW_AHEAD_TIME = 120_000;
    /**
     * Earliest curve time at which a flick request is considered.
     */
    private static final long START_TIME = 302_000;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;

    private volatile long lastUpdate = 0;

    /**
     * Latest value from predictFlick; 0.5 or above counts as a flick tendency.
     */
    private final DoubleProperty flickPrediction = new SimpleDoubleProperty(0);
    private final SimpleBooleanProperty flickTendency = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty flickTendencyReverted = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty firstCrackUpcoming = new SimpleBooleanProperty(false);
    /**
     * Starts true, so the panel stays hidden until the tendency first changes.
     */
    private final SimpleBooleanProperty dismissed = new SimpleBooleanProperty(true);

    private final FirstCrackPredictionListener firstCrackPredictionListener;

    private final SimpleBooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

    public FlickPredictionListener(
            RoastingManager roastingManager,
            RoastingModel roastingModel,
            FirstCrackPredictionListener firstCrackPredictionListener,
            FlickPredictionPanel flickPredictionPanel) throws IllegalArgumentException {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.firstCrackPredictionListener = firstCrackPredictionListener;

        // The checks run in this order and the first missing prerequisite aborts construction, so
        // callers must catch the exception to run without flick prediction. scheduleUpdate relies
        // on the gas curve checked here.
        if (!roastingModel.getCurves().containsKey("gas")) {
            throw new IllegalArgumentException("Flick prediction disabled: no gas curve");
        } else if (roastingModel.getMachine() == null || roastingModel.getMachine().getId() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no machine id");
        } else if (roastingModel.getMachine().getCapacity() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no machine capacity");
        } else if (roastingModel.getRoast().getStartWeight() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no start weight");
        }

        // The panel shows only with smart predictions on and first crack upcoming, and then only
        // after a fresh tendency change or while the panel is undismissed.
        flickPredictionPanel.visibleProperty().bind(smartPredictionsEnabledProperty.and(firstCrackUpcoming).and(flickTendencyReverted.or(dismissed.not())));

        flickTendency.bind(flickPrediction.greaterThanOrEqualTo(0.5));
        // The change listener fires only on an actual flip, so every flip in either direction,
        // e.g. 0.3 to 0.6 or back, reopens a dismissed panel.
        flickTendency.addListener((v, o, n) -> {
            if (!o && n || o && !n) {
                flickTendencyReverted.set(true);
                dismissed.set(false);
            } else {
                flickTendencyReverted.set(false);
            }
        });

        // Depends on flickPrediction, to which flickTendency is bound, so the text is recomputed
        // on each new prediction.
        flickPredictionPanel.getFlickTendencyLabel().textProperty().bind(Bindings.createStringBinding(() -> {
            if (flickTendency.get()) {
                return Messages.m_("Flick possibility detected");
            } else {
                return Messages.m_("Flick possibility avoided");
            }
        }, flickPrediction));

        // The explanatory paragraph is shown, and takes layout space, only while a flick is
        // predicted.
        flickPredictionPanel.getFlickParagraph().managedProperty().bind(flickTendency);
        flickPredictionPanel.getFlickParagraph().visibleProperty().bind(flickTendency);

        flickPredictionPanel.getFlickTendencyIcon().graphicProperty().bind(Bindings.createObjectBinding(() -> {
            if (flickTendency.get()) {
                return Icon.WARNING.load("icon--warning");
            } else {
                return Icon.SUCCESS.load("icon--success");
            }
        }, flickPrediction));

        // Dismissing hides the panel until the next tendency flip.
        flickPredictionPanel.getDismissButton().setOnAction(e -> {
            dismissed.set(true);
            flickTendencyReverted.set(false);
        });
    }

    private synchronized void scheduleUpdate(CurveModel curveModel) {
        if (!smartPredictionsEnabledProperty.get()) return;
        if (curveModel.getValues().isEmpty()) return;

        long now = curveModel.getValues().lastKey();
        if (now < START_TIME) return;

        // Latches once first crack is predicted within SHOW_AHEAD_TIME: now 400000 and first crack
        // at 500000 differ by 100000, under 120000, so requests begin. After that, this check is
        // skipped.
        if (!firstCrackUpcoming.get()) {
            Long firstCrackPrediction = firstCrackPredictionListener.getLastPrediction();
            if (firstCrackPrediction == null || firstCrackPrediction - now >= SHOW_AHEAD_TIME) return;
            firstCrackUpcoming.set(true);
        }

        // lastUpdate holds the unrounded curve time, so requests come at least 30000 ms of curve
        // time apart.
        if (now - PREDICTION_INTERVAL < lastUpdate) return;
        lastUpdate = now;

        // Snapshots from time 0 onward are handed to the worker so it never reads the live maps.
        SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));
        SortedMap<Long, Double> gasCurve = new TreeMap<>(roastingModel.getCurves().get("gas").getValues().tailMap(0L));

        roastingManager.getExecutor().schedule(() -> {
            try {
                Double prediction = roastingManager.predictFlick(
                        roastingModel.getMachine(),
                        roastingModel.getRoast().getStartWeight(),
                        curveModel.getUnit(),
                        beanCurve,
                        gasCurve
                );
                if (prediction == null) return null;

                // Interrupted tasks publish nothing; Thread.interrupted also clears the flag.
                if (Thread.interrupted()) return null;

                log.debug("Flick prediction: " + prediction);

                // The property is written on the JavaFX thread because the panel bindings depend
                // on it.
                Platform.runLater(() -> flickPrediction.set(prediction));

            } catch (Throwable t) {
                log.error("Error getting flick prediction", t);
            }
            return null;
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // All filtering happens inside scheduleUpdate.
        scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        scheduleUpdate(source);
    }

    /**
     * Turning this off hides the panel through its binding and stops new requests.
     */
    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return smartPredictionsEnabledProperty;
    }

}
