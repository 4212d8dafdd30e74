package com.pelviria.roastingintelligence.ui;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.applyButtonStyles;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.center;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.createAlert;
import static com.pelviria.roastingintelligence.util.DataUtil.formatSourceLotsInfo;
import static org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource.NON_LEGACY_VERSION;
import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;
import static org.pelviria.roastingintelligence.util.NanoTime.currentTimeMillis;

import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.BoolMap;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<ScheduledFuture<?>>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();
	private MeasurementHub measurementHub;

	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private FinishPanel finishPanel;
	private Popup profilePopup;
	private List<String> setupWarnings;

	private class AppShutdownEventHandler implements EventHandler<WindowEvent> {

		private final AtomicBoolean quitting = new AtomicBoolean();

		@Override
		public void handle(WindowEvent e) {
			if (quitting.compareAndSet(false, true)) {
				try {
					doClose();
				} finally {
					quitting.set(false);
				}
			}
			e.consume();
		}
	}

	private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
		long time = roastingModel.getDuration();
		Measure temp = roastingModel.getTempAtTime(time);
		CommentPopupContent commentPopupContent = popup.getContentNode();
		commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopupContent.getTempInput().setValue(temp != null ? Double.valueOf(temp.getAmount()) : null);
		commentPopupContent.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
		commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
		commentPopupContent.toFront();
		popup.show(roastChartWrapper.getChartViewer(), location);
	}

	private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
		long time = appModel.getBetweenBatchModel().getDuration();
		List<String> events = new ArrayList<String>(Arrays.asList("gas", "airflow"));
		events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));
		CommentPopupContent commentPopupContent = popup.getContentNode();
		commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopupContent.updateEventButtons(events.toArray(new String[0]));
		commentPopupContent.toFront();
		popup.show(mainPanelController.getBetweenBatchPanel(), position);
	}

	private void showProfilePopup(Node node) {
		if (profilePopup.isShowing()) {
			profilePopup.hide();
			return;
		}
		ListView<Profile> profileView = new ListView<Profile>() {

			@Override
			protected Skin<?> createDefaultSkin() {
				return new AccessibleListViewSkin<Profile>(this);
			}
		};
		profileView.setFixedCellSize(24);
		profileView.setPrefWidth(300);
		profileView.setPrefHeight(Math.min(362, 24 * roastingModel.getData().getProfiles().size() + 2));
		for (Profile profile : roastingModel.getData().getProfiles().values()) {
			profileView.getItems().add(profile);
			if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
				profileView.getSelectionModel().select(profile);
			}
		}
		profileView.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldProfile, newProfile) -> {
					if (newProfile != null && newProfile != oldProfile) {
						switchProfile((Profile) newProfile);
					}
					profilePopup.hide();
				});
		profilePopup.getContent().add(profileView);
		profilePopup.sizeToScene();
		Point2D offset = node.localToScreen(0, -2);
		profilePopup.show(node, offset.getX(), offset.getY());
		profileView.requestFocus();
		int selectedIndex = profileView.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
			profileView.scrollTo(selectedIndex);
		}
	}

	private synchronized void switchProfile(Profile profile) {
		log.info("Switching profile to " + profile);
		Roast currentReference = roastingModel.getCurrentReference();
		if (currentReference != null) {
			removeReference(currentReference);
		}
		roastingModel.getRoast().setProfile(profile.getId());
		Roast newReference = roastingModel.getData().getReferences().get(profile.getId());
		if (newReference != null) {
			setRoastingReference(roastingModel, newReference);
		}
		updateStatus(profile);
		alarmController.getAlarmService().refresh();
	}

	private synchronized void updateStatus(Profile profile) {
		assert Platform.isFxApplicationThread();
		mainPanelController.getStatusLabel().getChildren().clear();
		mainPanelController.getSwitchProfilePanel().setVisible(state.getRoastInProgress());
		if (state.getRoastInProgress()) {
			mainPanelController.getProfileLabel().setText(profile != null ? profile.getName() : m_("No profile"));
			Text lotText = new Text(formatSourceLotsInfo(roastingModel.getData(), roastingModel.getRoast()));
			mainPanelController.getStatusLabel().getChildren().add(lotText);
		}
	}

	private void switchToFinishPanel() {
		assert Platform.isFxApplicationThread();
		state.setRoastConsistent(false);
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(
					currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		} else {
			mainPanelController.hideBetweenBatchTimer();
		}
		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(event -> doSave());
		mainPanelController.getPrimaryButton().disableProperty()
			.bind(finishPanel.startTimeProperty().isNull().or(finishPanel.endTimeProperty().isNull())
					.or(finishPanel.startWeightProperty().isNull())
					.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton()
				.setTooltip(new Tooltip(m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
		finishPanel.setNotes(null);
		finishPanel.endTimeProperty().addListener((observable, oldTime, newTime) -> roastChartWrapper
				.getChart().getRoastingData().setMaxTime((Long) newTime));
		mainPanelController.getCenterPanel().setLeft(finishPanel);
		PlatfromScheduler.schedule(() -> {
			// restore the saved state of the visible titled panes
			TitledPane referencePanel = mainPanelController.getReferencePanel();
			if (referencePanel.isVisible()) {
				componentManager.restore(referencePanel, "PostRoastReferenceTitledPane");
			}
			TitledPane commentsPanel = mainPanelController.getCommentsPanel();
			if (commentsPanel.isVisible()) {
				componentManager.restore(commentsPanel, "PostRoastCommentsTitledPane");
			}
		}, 500, TimeUnit.MILLISECONDS);
	}

	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getPreparationPanel().getProfileSearch().reset(appModel.getData().getProfiles().values());
		mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel()
				.select(appModel.getData().getProfiles().get(selectedProfileId));
	}

	private void selectSchedule(Scheduled scheduled) {
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(scheduled, appModel);
	}

	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	private void resetBetweenBatchLog(ActionEvent ae) {
		if (!state.isBetweenBatchStopped()) {
			Alert alert = createAlert(AlertType.WARNING, m_("Reset between batch timer"),
					m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
					"button--warning", ButtonType.CANCEL, ButtonType.OK);
			alert.getDialogPane().setMaxWidth(400);
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Reset timer"));
			alert.resultProperty()
					.addListener((InvalidationListener) e -> {
						if (ButtonType.OK.equals(alert.getResult())) {
							resetBetweenBatchLog();
						}
					});
			applyButtonStyles(alert, "button--warning");
			center(application.getStage(), alert).showAndWait();
		} else {
			resetBetweenBatchLog();
		}
	}

	private void resetBetweenBatchLog() {
		appModel.getBetweenBatchModel().reset();
		state.setBetweenBatchStopped(false);
		ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			// start alarm service for between batch protocol
			alarmController.getAlarmService().attach(appModel.getBetweenBatchModel(), AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	private void stopBetweenBatchLog(ActionEvent ae) {
		stopBetweenBatchLog();
	}

	private void stopBetweenBatchLog() {
		state.setBetweenBatchStopped(true);
		appModel.getBetweenBatchModel().setStopped(true);
	}

	private void stopBetweenBatchLogAndNotify() {
		stopBetweenBatchLog();
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			ToastNotification.create()
					.tag("BETWEEN_BATCH_TOAST_TAG")
					.title(m_("Between batch time exceeded"))
					.text(m_("The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.",
							15L))
					.action(new ActionBuilder(
							m_("Restart between batch protocol"),
							e -> appModel.getBetweenBatchModel().reset()).build())
					.showWarning();
		}
	}

	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) continue;
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if (curve != null && !curve.getValues().isEmpty()) {
				return (MeasurementReaderWriter) source;
			}
		}
		return null;
	}

	private void initWritableSource(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter writableSource,
			long delayInSeconds) {
		if (delayInSeconds < 0) return;
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) return;
		@SuppressWarnings("rawtypes")
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		if (curve != null && curve.containsKey(0L)) {
			log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L), delayInSeconds));
			controlFutures.add(this.roastingManager.getExecutor().schedule(
					new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			plcVersionNr = giesenSource.getVersion();
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			log.error("Error checking Giesen PLC version", ex);
		}
		if (version != null && version.compareTo(NON_LEGACY_VERSION) < 0) {
			log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!",
					giesenSource.getClass().getSimpleName(), version, NON_LEGACY_VERSION));
			publishMessage(MessageType.ERROR, m_("{0}: Version {1} (< {2}) not supported!",
					m_(giesenSource.getFactory().getClass().getSimpleName()), version, NON_LEGACY_VERSION));
		} else if (version != null) {
			log.info(String.format("Connected to Giesen PLC version %s", version));
		} else {
			log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
		}
	}

	@Override
	public void statusChanged(final MeasurementSource source) {
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<MeasurementSource>();
			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				if (measurementSource.isReady() && measurementSource instanceof GiesenPlcSource) {
					checkGiesenVersion((GiesenPlcSource) measurementSource);
				}
				ready.put(measurementSource, measurementSource.isReady());
			}
			boolean connected = ready.getOr();
			if (connected) {
				String connectedText = p_("Source connected", "Sources connected", ready.size());
				if (ready.size() > 1) {
					connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				mainPanelController.setDisconnected();
			}
		});
	}

	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());
		int screenIndex = 0;
		for (Screen screen : Screen.getScreens()) log.info(String.format("Screen %d: %s", screenIndex++, screen));
		URI passwordForgottenUri = appModel.getUri().resolve("/registration/passwordforgotten");
		// Load login screen
		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		loginController.setPasswordForgottenAction(event -> application.getHostServices().showDocument(passwordForgottenUri.toString()));
		application.getStage().setOnCloseRequest(new AppShutdownEventHandler());
		application.switchScene(m_("Login"), root);
		application.getStage().show();
		Platform.runLater(() -> application.getStage().setResizable(false));
		componentManager.restore(application.getStage(), "LoginWindow");
		if (this.appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}
}
