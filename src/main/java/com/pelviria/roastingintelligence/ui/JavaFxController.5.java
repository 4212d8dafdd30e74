package com.pelviria.roastingintelligence.ui;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.bindButtonToBoolean;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_ENTER;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_ESC;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.SHIFT_ENTER;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent.RoastingModelValueProvider;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.WeakEventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Channel.Visibility;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;

public class JavaFxController implements ApplicationController,
		MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private MainPanelController mainPanelController;

	private RoastChartWrapper roastChartWrapper;

	private Long[] selectedLotIds;

	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;


	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();

		measurementHub.removeModel(roastingModel);
		if (commentPopOver != null) {
			commentPopOver.hide();
			commentPopOver = null;
		}

		if (roastingModel != null) {
			roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
		}

		roastingModel = null;

		state.setPhase(Phase.SETUP);
	
		mainPanelController.getCenterPanel().setLeft(null);
		mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
		mainPanelController.getMessagePanel().setVisible(true);
		mainPanelController.getMessagePanel().setManaged(true);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(false);

		if (curvePredictionEnabledProperty != null) {
			curvePredictionEnabledProperty.unbind();
		}
		if (firstCrackPredictionEnabledProperty != null) {
			firstCrackPredictionEnabledProperty.unbind();
		}
		if (flickPredictionEnabledProperty != null) {
			flickPredictionEnabledProperty.unbind();
		}

		bindButtonToBoolean(mainPanelController.getPrimaryButton(), state.replayAvailableProperty(), 
				Icon.REPLAY.load(), m_("Replay"), event -> onReplayButton((ActionEvent)event), null,
				Icon.START.load(), m_("Start"), event -> onStartButton((ActionEvent)event), new Tooltip(m_("Start"), CTRL_ENTER));

		mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
		bindButtonToBoolean(mainPanelController.getSecondaryButton(), state.replayAvailableProperty(), 
				Icon.START.load(), m_("Start"), event -> onSecondaryStartButton((ActionEvent)event), new Tooltip(m_("Start"), CTRL_ENTER));


		mainPanelController.getPrimaryButton().setOnMouseClicked(event -> onStartButtonContextMenu((MouseEvent)event));
		
		mainPanelController.getSourceStatusPanel().setVisible(true);
		mainPanelController.getSourceStatusPanel().setManaged(true);
		mainPanelController.getTimerPanel().setVisible(false);
		mainPanelController.getSecondaryTimerLabel().setVisible(false);
		mainPanelController.getPercentageLabel().setVisible(false);
		mainPanelController.getCommentConfigurationButton().setOnAction(event -> onCommentConfigurationButton((ActionEvent)event));

		if (!mainPanelController.getProductionPanel().isVisible()) {
			Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
		}

		if (appModel.getBetweenBatchModel() != null) {

			CommentPopupHeader betweenBatchHeader = new CommentPopupHeader();
			CommentPopupContent betweenBatchCommentPopup = new CommentPopupContent(
					appModel.getPreferences(), appModel.getBetweenBatchModel(), betweenBatchHeader);

			PopOverHandler<CommentPopupContent> betweenBatchEventHandler =
					new PopOverHandler<>(betweenBatchHeader, betweenBatchCommentPopup,
							this::showBetweenBatchCommentPopup);

			this.mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);

			mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
		}

		mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
		mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);

		resetProfiles();

		mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
		if (appModel.getSelectedMachine() == null
				|| appModel.getSelectedMachine().getChannels() == null
				|| appModel.getSelectedMachine().getChannels().length == 0) {
			mainPanelController.showMachineErrorPanel(event -> showMachinePreferences((ActionEvent) event));
		}
	}

	private void installWhatsNewHandler() {
		int lastSeenPageIdentifier = preferences.getPreferences().getInt("whatsNewIdentifier", -1);

		WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(() -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
				identifier -> preferences.getPreferences().putInt("whatsNewIdentifier", identifier))
				.withTitle("Roasting Intelligence 5.0: What\u2019s new?")
				.centered(true)
				.build()
				.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

		if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
			Scene scene = application.getStage().getScene();
			PlatfromScheduler.schedule(() -> {
				WindowManager windowManager = WindowManager.get();
				if (windowManager.showingWindows().isEmpty() &&
						state.getPhase() == Phase.SETUP &&
						windowManager.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
					whatsNewDialog.showAt(scene);
				}
			}, 777, TimeUnit.MILLISECONDS);
		}
	}

	private boolean isFlickPredictionPossible() {
		return appModel.getPreferences().isFirstCrackPredictionEnabled() &&
				appModel.getPreferences().isFlickPredictionEnabled() &&
				roastingModel.getCurves().containsKey("beanTemperature") &&
				roastingModel.getCurves().containsKey("gas");
	}

	private void switchToProgressPanel() {
		assert Platform.isFxApplicationThread();

		roastChartWrapper = createChartWrapper();

		CommentPopupHeader commentPopupHeader = new CommentPopupHeader();
		CommentPopupContent commentPopupContent = new CommentPopupContent(
				roastingModel.getPreferences(), roastingModel, commentPopupHeader);
		if (roastingModel.getPreferences().isCommentingByTemp()) {
			commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		commentPopupContent.setCommentValueProvider(new RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<>(commentPopupHeader, commentPopupContent, this::showCommentPopup);
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(commentPopOver));
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(commentPopOver));

		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionOnProperty().set(
				appModel.getPreferences().isFirstCrackPredictionEnabled() &&
						appModel.getPreferences().isFlickPredictionEnabled()
		);

		// Add all visible curves and setup prediction model
		for (Channel channel : appModel.getVisibleChannels(Visibility.CHART)) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			roastChartWrapper.getChart().putPrimaryCurveModel(
					curveModel, channel.getColor());

			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}

			// Curve prediction
			if (appModel.getPreferences().isCurvePredictionEnabled() && 
					appModel.getPreferences().getCurvePredictionRequestInterval() > 0 && 
					curveModel.getName().equals("beanTemperature")) {
				roastChartWrapper.getChart().setPredictionColor(channel.getColor());

				StandardCurveModel predictionModel = new StandardCurveModel(
						"beanTemperaturePrediction", curveModel.getUnit());

				CurvePredictionListener predictionListener = new CurvePredictionListener(
						roastingManager, roastingModel, predictionModel);
				predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
				predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());

				curveModel.addListener(predictionListener);

				// make sure that we only show predicted values
				roastChartWrapper.getChart().putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

				// react when curve prediction is switched on or off
				predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
						onCurvePredictionEnabledChanged(curveModel, predictionListener, observable, oldValue, newValue));
				curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

				// Rate of rise prediction
				if (channel.isRorEnabled()) {
					CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
					predictionModel.addListener(combinedModel);

					CurveModel riseRatePredictionModel = new RorCurveModel(
							combinedModel, appModel.getPreferences().getRorSmoothing());

					riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
					riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);

					TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
							() -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());

					roastChartWrapper.getChart().putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
				}
			}

			// First crack prediction
			if (appModel.getPreferences().isFirstCrackPredictionEnabled() && 
					curveModel.getName().equals("beanTemperature")) {
				LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
				FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(
						roastingManager, roastingModel, roastChartWrapper.getChart(), filledCurve);

				filledCurve.addListener(firstCrackPredictionListener);
				firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());
				firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

				// Flick prediction
				if (isFlickPredictionPossible()) {
					try {
						FlickPredictionListener flickPredictionListener =
								new FlickPredictionListener(roastingManager, roastingModel,
										firstCrackPredictionListener, roastChartWrapper.getFlickPredictionPanel());

						filledCurve.addListener(flickPredictionListener);
						flickPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.flickPredictionOnProperty());
						flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
					} catch (IllegalArgumentException e) {
						log.error("Error enabling flick prediction", e);
					}
				}
			}
		}

		updateRoastChart();
		roastChartWrapper.updateCrosshairs();

		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			// Negative start time leaves room before the detected start
			roastChartWrapper.getChart().setTimeRange(-60L, appModel.getPreferences().getTime());
			roastChartWrapper.getChart().setDetectingMarker();
		}

		if (roastingModel.getCurrentReference() != null) {
			setRoastingReference(roastingModel, roastingModel.getCurrentReference());
		}

		mainPanelController.getCenterPanel().setCenter(roastChartWrapper);
		mainPanelController.getMessagePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(true);

		predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionVisibleProperty().set(
				appModel.getPreferences().isFirstCrackPredictionEnabled() &&
						appModel.getPreferences().isFlickPredictionEnabled()
		);

		// disable predictions when roasting is stopped
		predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));
		predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));
		predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(Phase.STOPPED));

		mainPanelController.getPrimaryButton().disableProperty().unbind();
		mainPanelController.getPrimaryButton().graphicProperty().unbind();
		mainPanelController.getPrimaryButton().textProperty().unbind();
		mainPanelController.getPrimaryButton().tooltipProperty().unbind();
		mainPanelController.getPrimaryButton().onActionProperty().unbind();

		mainPanelController.getPrimaryButton().setDisable(false);
		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
			mainPanelController.getPrimaryButton().setText(m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(event -> onForceStartButton((ActionEvent) event));
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Force start"), CTRL_ENTER));
		} else {
			mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
			mainPanelController.getPrimaryButton().setText(m_("Stop"));
			mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Stop"), SHIFT_ENTER));
		}
		mainPanelController.getPrimaryButton().setOnMouseClicked(null);

		mainPanelController.getSecondaryButton().disableProperty().unbind();
		mainPanelController.getSecondaryButton().visibleProperty().unbind();
		mainPanelController.getSecondaryButton().graphicProperty().unbind();
		mainPanelController.getSecondaryButton().textProperty().unbind();
		mainPanelController.getSecondaryButton().tooltipProperty().unbind();
		mainPanelController.getSecondaryButton().onActionProperty().unbind();

		mainPanelController.getSecondaryButton().setGraphic(Icon.CLOSE.load());
		mainPanelController.getSecondaryButton().setText(m_("Abort"));
		mainPanelController.getSecondaryButton().setTooltip(new Tooltip(m_("Abort"), CTRL_ESC));
		mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
		mainPanelController.getSecondaryButton().setOnAction(event -> onAbortButton((ActionEvent) event));
		mainPanelController.getSecondaryButton().setDisable(false);
		mainPanelController.getSecondaryButton().setVisible(true);

		mainPanelController.getSourceStatusPanel().setVisible(false);
		mainPanelController.getSourceStatusPanel().setManaged(false);

		mainPanelController.getTimerPanel().setVisible(true);
		mainPanelController.getTimerLabel().setVisible(true);
		mainPanelController.getSecondaryTimerLabel().setText(m_("n/a"));
		mainPanelController.getSecondaryTimerLabel().setTime(null);
		mainPanelController.getPercentageLabel().setText(m_("Dev. time ratio"));
		mainPanelController.getPercentageLabel().setPercentage(0.0);

		mainPanelController.initCommentsPanel(appModel.getHints());
		mainPanelController.hideBetweenBatchTimer();

		if (mainPanelController.getSlidingPanel().isVisible()) {
			mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
		}

		if (appModel.getBetweenBatchModel() != null) {
			ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
			appModel.getBetweenBatchModel().removeCommentListener(
					mainPanelController.getCommentsSlidingPanel());
		}

		mainPanelController.getCommentsSidebarButton().setVisible(true);
		mainPanelController.getCommentsSidebarButton().setDisable(false);

		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}


	private final RoastingIntelligenceApp application;
	
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	
	private final PreferencesStore preferences;
	
	private final AppModel appModel;
	
	private final RoastingManager roastingManager;
	
	private MeasurementHub measurementHub;

	private volatile RoastingModel roastingModel;

	private PopOverHandler<CommentPopupContent> commentPopOver;

}
