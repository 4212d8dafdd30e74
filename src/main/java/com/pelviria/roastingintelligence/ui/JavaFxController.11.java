package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import java.awt.Toolkit;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final PrettyTime prettyTime = new PrettyTime();

    // Dependencies
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;

    private final AlarmController alarmController = new AlarmController();

    private MeasurementHub measurementHub;
    private volatile RoastingModel roastingModel;

    /// UI components
    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;

    private FinishPanel finishPanel;
    private Stage preferencesWindow;

    // Shortcuts

    private void handleKeyboardShortcut(KeyEvent e) {
        if (state.getRoastInProgress()) {
            if (KeyboardShortcut.CTRL_ESC.match(e)) {
                abortRoasting();
                e.consume();
            } else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
                if (KeyboardShortcut.CTRL_ENTER.match(e)) {
                    forceStart();
                    e.consume();
                }
            } else {
                if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                    if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
                        mainPanelController.getPrimaryButton().fire();
                        e.consume();
                    } else if (KeyboardShortcut.CTRL_1.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
                    } else if (KeyboardShortcut.CTRL_2.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
                    } else if (KeyboardShortcut.CTRL_3.match(e)) {
                        roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
                    } else if (KeyboardShortcut.CTRL_4.match(e)) {
                        commentForMeasure("gas").
                                ifPresentOrElse(c -> roastingModel.addComment(c),
                                        Toolkit.getDefaultToolkit()::beep);
                    } else if (KeyboardShortcut.CTRL_5.match(e)) {
                        commentForMeasure("airflow").
                                ifPresentOrElse(c -> roastingModel.addComment(c),
                                        Toolkit.getDefaultToolkit()::beep);
                    }
                } else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
                    if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
                        finishRoasting();
                        e.consume();
                    }
                }
            }

            if (state.isReplayStarted() &&
                    KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
                mainPanelController.getReplaySwitch().toggle();
                e.consume();
            }
        } else {
            if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
                mainPanelController.getPrimaryButton().fire();
                e.consume();

            }
        }
        if (KeyboardShortcut.ESC.match(e) && SoundManager.get().isPlaying()) {
            String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
            SoundManager.get().stop();
            if (soundId != null) {
                alarmController.getTriggeredAlarms().stream().filter(holder -> soundId.equals(holder.getIdentifier())).findFirst().ifPresent(holder -> {
                    holder.clearVisualFeedback();
                });
            }
            e.consume();
        } else if (KeyboardShortcut.CTRL_P.match(e)) {
            mainPanelController.getProductionPanel().getBulkPrintButton().fire();
        } else if (KeyboardShortcut.CTRL_R.match(e)) {
            resetChartAxes();
            e.consume();
        } else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
            if (mainPanelController.getControlToggleBar().getToggleButtonShowAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            }
            e.consume();
        } else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
            if (mainPanelController.getControlToggleBar().getToggleButtonHideAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            }
            e.consume();
        }


        if (mainPanelController.getGasControl().isVisible() &&
                (KeyboardShortcut.ADD.match(e) || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(e)))) {
            if (log.isDebugEnabled()) log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
            e.consume();
            mainPanelController.getGasControl().inc();
        } else if (mainPanelController.getGasControl().isVisible() &&
                (KeyboardShortcut.SUBTRACT.match(e) || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN.match(e)))) {
            if (log.isDebugEnabled()) log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
            e.consume();
            mainPanelController.getGasControl().dec();
        }
    }

    private void openReleaseNotes(ActionEvent e) {
        application.getHostServices().showDocument("https://download.vendor.example/releasenotes.html");
    }

    private void openHelp(ActionEvent e) {
        application.getHostServices().showDocument("https://help.vendor.example");
    }

    private void onExportFiles(ActionEvent e) {
        exportFiles();
    }

    private void openUri(URI uri, ActionEvent e) {
        application.getHostServices().showDocument(uri.toString());
    }

    private void onClose(ActionEvent e) {
        close();
    }

    private void onLogout(ActionEvent e) {
        logout();
    }

    private void onShowPreferences(ActionEvent e) {
        showPreferences(e);
    }

    private void onSyncAll(ActionEvent e) {
        syncAll();
    }

    private void onClosePreferences(ActionEvent ce) {
        preferencesWindow.hide();
    }

    private void onSavePreferences(ActionEvent se) {
        savePreferences();
    }

    private void onClearHints(ActionEvent re) {
        appModel.getHints().clear();
    }

    private void onStopRoastingClicked(ActionEvent e) {
        stopRoasting();
    }

    private void onStopRoastingConfirmed(ActionEvent e) {
        stopRoasting();
    }

    private void updateStatusDisplay(ActionEvent e) {
        String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
        state.setLastSynced(Messages.m_("Last synced: {0}", lastSynced));

        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            mainPanelController.setSourceStatusValue(ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
        }

        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }

        if (appModel.getBetweenBatchModel() != null && !state.isBetweenBatchStopped()) {
            long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
            // stop the between batch log after 15 minutes
            if (betweenBatchTime > 900000L && !state.isBetweenBatchStopped()) {
                stopBetweenBatchLogAndNotify();
            }
        }

        if (roastingModel != null) {
            long duration;
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }

            mainPanelController.getTimerLabel().setTime(duration);

            Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());

            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
                mainPanelController.getCommentsPanel().setVisible(true);
                int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
                initUpcomingCommentsPanel(expectedMaxComments);

                VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
                Measure currentTemp = roastingModel.getTempAtTime(duration);

                Collection<RoastingComment> comments = reference.getCommentsWithControl();

                CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
                comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() < duration).sorted(Collections.reverseOrder(new RoastingComment.TimeComparator())).limit(1).findFirst().
                        ifPresentOrElse(c -> {
                            Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(c.getTime())).map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                            pastCL.init(c, commentTemperature, roastingModel, duration, state);
                        }, () -> pastCL.reset());

                List<RoastingComment> upcomingComments = comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() >= duration).limit(appModel.getPreferences().getNumCommentsSidebar()).collect(Collectors.toList());

                for (int i = expectedMaxComments - 1; i >= 1; i--) {
                    CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
                    if (i <= upcomingComments.size()) {
                        RoastingComment comment = upcomingComments.get(i - 1);
                        Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime())).map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                        cLabel.init(comment, commentTemperature, roastingModel, duration, state);
                    } else if (i == 1 && upcomingComments.isEmpty()) {
                        cLabel.reset();
                    } else {
                        commentsPanel.getChildren().remove(i);
                    }
                }

                if (appModel.getPreferences().isEventAutoMarking()) {
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() != null &&
                                !state.getAutoMarkedEvents().contains(comment.getEvent()) &&
                                Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0 &&
                                appModel.isCommentEnabledInChart(comment) &&
                                roastingModel.getEventTime(comment.getEvent()) == null) {
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
                                }
                            } else if (duration >= comment.getTime()) {
                                addAutoComment(comment.clone());
                            }
                            break;
                        }
                    }
                }

                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if ((comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0)) {
                            if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
                                    roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                                }
                            } else if (duration > comment.getTime()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }

            } else {
                mainPanelController.getCommentsPanel().setVisible(false);
            }

            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = Messages.m_("n/a");
                Long time = null;

                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = Messages.m_("Development");
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time = time + finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = Messages.m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time = time + finishPanel.getStartTime();
                        }
                    }
                }

                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }

                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        } else {
            mainPanelController.getCommentsPanel().setVisible(false);
        }
    }

    private class TouchScreenDetector implements EventHandler<TouchEvent> {

        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    // The first click starts a countdown; a second click before it ends confirms the stop.
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {

        private final EventHandler<ActionEvent> delegate;
        private Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent event) {

            Button button = (Button) event.getSource();

            if (animation == null) {
                stopDate = roastingModel.getCurrentEndDate();
                text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                animation = new SequentialTransition(
                        new Timeline(new KeyFrame(Duration.ONE, e -> showConfirmIn3(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> showConfirmIn2(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> showConfirmIn1(button, (ActionEvent) e))),
                        new Timeline(new KeyFrame(Duration.seconds(1), e -> onCountdownEnd(button, (ActionEvent) e))));
                animation.play();
            } else {
                reset(button);
                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }

        private void onCountdownEnd(Button button, ActionEvent e) {
            reset(button);
        }

        private static void showConfirmIn1(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 1));
        }

        private static void showConfirmIn2(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 2));
        }

        private static void showConfirmIn3(Button button, ActionEvent e) {
            button.setText(Messages.m_("Confirm in {0}", 3));
        }
    }


}
