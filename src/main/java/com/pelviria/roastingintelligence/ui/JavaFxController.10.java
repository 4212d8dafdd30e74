package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.sun.javafx.print.PrintHelper;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final AlarmController alarmController = new AlarmController();
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private Timeline stopRoastingTimer;
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;
	private Popup profilePopup;
	private PrintWindowController printWindowController;
	private ButtonBarWindow keyboardShortcutsWindow;

	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();

		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay),
				e -> {
					if (state.getRoastInProgress()) {
						ToastNotification.create()
							.title(Messages.m_("Roast duration exceeded"))
							.text(Messages.m_("This roast seems to have run past the set time! You may want to stop roasting."))
							.showInfo();
					}
				}));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime() +
				(AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode()) ? 60 * 1000 : 0));
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();

		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime()
				- (int) roastingModel.getDuration().longValue());

		mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton().setTooltip(
				new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
		roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);

		finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();

		stopStopRoastingTimer();

		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());

		state.setPhase(JavaFxApplicationState.Phase.STOPPED);

		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			long minBetweenBatchUpperBound = (roastingModel.getDuration() / 1000) + 4*60;
			if (roastChartWrapper.getChart().getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				roastChartWrapper.getChart().setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			roastChartWrapper.getChart().setBetweenBatchAnnotation(roastingModel.getDuration(), roastingModel.getDuration() + 900000L);
		}

		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();

		// disable autopredictions
		predictionPanel.beanPredictionOnProperty().set(false);
		predictionPanel.firstCrackPredictionOnProperty().set(false);
		predictionPanel.flickPredictionOnProperty().set(false);
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}

	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		Platform.runLater(() -> {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"),
				Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
			alert.resultProperty().addListener(e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			JavaFxUtil.center(application.getStage(), alert).show();
		});
	}

	@Override
	public void autoStart() {
		if (!this.mainPanelController.getAutoStartReady()) {
			return;
		}

		log.info("Roast Auto Start detected");
		if (state.getRoastInProgress()) {
			return;
		}
		Platform.runLater(() -> startRoasting());
	}

	@Override
	public void autoStop() {
		if (!this.mainPanelController.getAutoStartReady()) {
			return;
		}

		log.info("Roast Auto End detected");
		if (roastingModel == null || !JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
			return;
		}

		Platform.runLater(() -> stopRoasting());
	}

	private void resetChartAxesHandler(ActionEvent e) {
		resetChartAxes();
	}

	private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
		application.getHostServices().showDocument(passwordForgottenUri.toString());
	}

	private void onBetweenBatchOffsetChanged(ObservableValue observable, Long oldValue, Long newValue) {
		appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
	}

	private void onFinishRequested(ActionEvent e) {
		finishRoasting();
	}

	private void onProfileSelected(ObservableValue observable, Profile oldValue, Profile newValue) {
		if (oldValue != newValue) {
			switchProfile(newValue);
		}
		profilePopup.hide();
	}

	private void onAbortRequested(ActionEvent e) {
		abortRoasting();
	}

	private void onForceStartRequested(ActionEvent e) {
		forceStart();
	}

	private void onPredictionOnChanged(CurveModel curveModel, CurvePredictionListener predictionListener,
				ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (!newValue) {
			curveModel.removeListener(predictionListener);
			predictionListener.clear();
			roastChartWrapper.getChart().removePredictionAnnotation();
		} else {
			curveModel.addListener(predictionListener);
		}
	}

	private void onChartPreferencesRequested(ActionEvent e) {
		showChartPreferences();
	}

	private void onStartPanelMouseClick(MouseEvent e) {
		if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride()
				&& JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
			e.consume();
			mainPanelController.getPrimaryButton().fire();
		}
	}

	private void onStartClicked(ActionEvent e) {
		startRoasting();
	}

	private void onStartTriggered(ActionEvent e) {
		startRoasting();
	}

	private void onReplayRequested(ActionEvent e) {
		replayRoasting();
	}

	private void focusPreparationPanel(WindowEvent e) {
		mainPanelController.getPreparationPanel().requestFocus();
	}

	private void onReplayersPausedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void onConnectedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (!oldValue && newValue) {
			updateStatus((Profile) roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	private void onPopupKeyPressed(KeyEvent e) {
		if (e.getCode() == KeyCode.ESCAPE) {
			profilePopup.hide();
			e.consume();
		}
	}

	private void onSupportTicketSubmitted(SupportSidebar supportSlidingPanel, ActionEvent e) {
		createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
	}

	private void onProfileChanged(ObservableValue observable, Profile oldValue, Profile newValue) {
		Profile profile = newValue;
		appModel.setSelectedProfile(profile);
		mainPanelController.populateStartPanel(appModel);
		Long[] componentLotIds;
		if (profile != null) {

			if (profile.getBatchSize() != null) {
				mainPanelController.getPreparationPanel().setStartWeight(
						profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}

			componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
			int i = 0;
			for (BlendComponent component : profile.getComponents()) {
				if (!component.getLotIds().isEmpty()) {
					componentLotIds[i++] = (Long) component.getLotIds().iterator().next();
				}
			}
		}
		else {
			componentLotIds = new Long[1];
		}

		mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
		mainPanelController.setStartPanelReference(profile, appModel);

		BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();

		BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();

		if (bbpcw != null) {
			bbp.getRestartMenuItem().setOnAction(event -> resetBetweenBatchLog((ActionEvent)event));
			bbp.getStopMenuItem().setOnAction(event -> stopBetweenBatchLog((ActionEvent)event));
			bbp.dimmedProperty().bind(state.betweenBatchStoppedProperty());
			AlarmsUtil.addAlarmsBorderHandler(bbpcw.getChartViewer(), alarmController);
		}
	}

	private void onOverrideKeyReleased(KeyEvent k) {
		this.shiftDown.set(k.isShiftDown());
		if  (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOveride(false);
		}
	}

	private void onOverrideKeyPressed(KeyEvent k) {
		this.shiftDown.set(k.isShiftDown());
		if  (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOveride(true);
		}
	}

	private void onProfileButtonAction(ActionEvent e) {
		showProfilePopup((Node) e.getSource());
	}

	private void onTasksEdited(javafx.scene.control.ListView.EditEvent e) {
		syncTasksBlocking();
	}

	private void onRoastingPersonChanged(ObservableValue observable, String oldValue, String newValue) {
		appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
		mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
		mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
	}

	private void onPrintSelectedRoasts(ActionEvent e) {
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel().getSelectedItems()
					.stream().map(i -> (Roast)i).toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

	private ListCell createProductionListCell(ListView listView) {
		return new ProductionListCell();
	}

	private void hideRoastInfoWindow(ActionEvent e) {
		this.roastInfoWindow.hide();
	}

	private static void stopTestSound(WindowEvent e) {
		SoundManager soundManager = SoundManager.get();
		if (soundManager.isPlaying("test-sound-identifier")) {
			soundManager.stop();
		}
	}

	private void onStartMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
		roastChartWrapper.getChart().setStartMarker(newValue);
	}

	private void onEndMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
		roastChartWrapper.getChart().setEndMarker(newValue);
	}

	private void printCustomLabels(Roast[] roasts, AppModel model, ActionEvent e) {
		printWindow.hide();

		Printer printer = printWindowController.getSelectedPrinter();
		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}
		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		Paper paper = PrintHelper.createPaper("CustomLabel",
			printWindowController.getWidth(),
			printWindowController.getHeight(),
			JavaFxUtil.toPrintUnit(printWindowController.getUnit()));

		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
		printerJob.getJobSettings().setPageLayout(pageLayout);
		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));

		List<RoastLabel> labels = new ArrayList<>();

		for (Roast roast : roasts) {
			RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
					new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
							model.getPreferences().getPrintFontSize() * 30, 0.25));
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

			Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			// we also need to show the scene, before we can print anything
			scene.getStylesheets().add(STYLE_SHEET);
			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));

			Stage stage = new Stage();
			stage.setScene(scene);

			stage.show();
			stage.hide();

			labels.add(roastLabel);
		}

		// store the chosen print settings as defaults
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent e) {
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
	}

	private void printRoastsFromWindow(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}
}
