package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();
	private MeasurementHub measurementHub;
	private MainPanelController mainPanelController;
	private FinishPanel finishPanel;
	private Long[] selectedLotIds;
	private Stage preferencesWindow;
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;
	private BorderPane mainPanel;
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
	private Popup profilePopup;
	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;
	private List<String> setupWarnings;

	private class TouchScreenDetector implements EventHandler<TouchEvent> {

		private final Scene scene;

		TouchScreenDetector(Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			// no need to check this anymore as we only do this once
			scene.removeEventFilter(TouchEvent.ANY, this);
		}
	}

	private void initComponents() {
		finishPanel = new FinishPanel();
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(0L);
		finishPanel.startTimeProperty().addListener((s, o, n) -> _lambda$initComponents$42(s, (Long) o, (Long) n));
		finishPanel.endTimeProperty().addListener((s, o, n) -> _lambda$initComponents$43(s, (Long) o, (Long) n));

		FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
		preferencesController = (PreferencesWindowController) fxmlLoader.getController();
		preferencesController.getPage(ConfigurationPreferencesPage.class).setConnection(syncService.getConnection());
		preferencesController.getPage(LabelsPreferencesPage.class).setPrintFunction((model, roasts) -> JavaFxController.this.printRoastsCustom(model, roasts));
		preferencesWindow = new Stage();
		preferencesWindow.initOwner(application.getStage());
		preferencesWindow.initModality(Modality.APPLICATION_MODAL);
		preferencesWindow.setTitle(Messages.m_("Preferences"));
		preferencesWindow.setMinWidth(800);
		preferencesWindow.setMinHeight(600);
		preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
		preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
		preferencesWindow.setOnHiding(e -> _lambda$initComponents$45(e));

		roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), this::_lambda$initComponents$46);
		roastInfoWindow.initModality(Modality.NONE);
		roastInfoWindow.setAlwaysOnTop(false);
		roastInfoWindow.getRoot().setCenter(roastInfoPanel);
		JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

		fxmlLoader = loadPage("layout/PrintWindow.fxml");
		printWindowController = (PrintWindowController) fxmlLoader.getController();
		printWindow = new Stage();
		printWindow.initOwner(application.getStage());
		printWindow.initModality(Modality.APPLICATION_MODAL);
		printWindow.setTitle(Messages.m_("Print"));
		printWindow.setResizable(false);
		printWindow.setScene(new Scene(fxmlLoader.getRoot()));
		printWindow.getScene().getStylesheets().add(STYLE_SHEET);

		FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
		mainPanelController = (MainPanelController) mainPanelLoader.getController();
		mainPanelController.setMessageListener(this);
		mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getAlarmsSlidingPanel().getAlarmsRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));
		mainPanelController.getAlarmsSlidingPanel().getTriggeredAlarmsRandomShortcutPane().setButtonEventHandler(e -> showKeyboardShortcuts(e));

		alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());
		mainPanelController.getUnacknowledgedTriggeredAlarmsTag().visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> alarmController.getUnacknowledgedTriggeredAlarms() > 0
										&& (!mainPanelController.getAlarmsSlidingPanel().isVisible()
										|| mainPanelController.getAlarmsSlidingPanel().isManageSelected()),
						alarmController.unacknowledgedTriggeredAlarmsProperty(),
						mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
						mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()
				)
		);
		mainPanelController.getUnacknowledgedTriggeredAlarmsTag().textProperty()
				.bind(Bindings.createStringBinding(() -> {
							String text = "";
							if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
								text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
							}
							return text;
						},
						alarmController.unacknowledgedTriggeredAlarmsProperty()));

		mainPanel = (BorderPane) mainPanelLoader.getRoot();
		mainPanel.setTop(createMenuBar());
	}

	@Override
	public void proceedLogin() {
		application.getStage().hide();
		application.getStage().setResizable(true);
		application.getStage().setMinWidth(700);
		application.getStage().setMinHeight(500);
		try {
			Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
			measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
		} catch (IOException e) {
			throw new RuntimeException("Error setting up measurement sources", e);
		}

		appModel.addSettingsListener(this);
		appModel.addSettingsListener(measurementHub);
		appModel.addCsarDataListener(this);
		roastingManager.addRoastingListener(this);

		alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);

		this.initComponents();

		mainPanelController.getProductionPanel().setVisible(false);

		mainPanelController.getProductionList().setCellFactory(view -> _lambda$proceedLogin$49(view));

		mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());
		mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(e -> this._lambda$proceedLogin$52(e));

		mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener(this::_lambda$proceedLogin$53);
		mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((o, p, c) -> {
			if (state.getRoastInProgress()) {
				return;
			}
			if (mainPanelController.getProductionList().isDisabled()) {
				return;
			}
			if (c == null && p == appModel.getCurrentScheduled()) {
				resetSchedule();
				return;
			}
			if (!(c instanceof Scheduled selectedSchedule)) {
				return;
			}
			log.info("Selected scheduled id " + selectedSchedule.getId());
			selectSchedule(selectedSchedule);
		});

		mainPanelController.getTasksPanel().getListView().setOnEditCommit(this::_lambda$proceedLogin$55);

		appModel.addSettingsListener(mainPanelController);

		String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
		for (String controlMeasurement : new String[] {"gasControl", airMeasurement, "drumSpeedControl"}) {
			if (appModel.isChannelActive(controlMeasurement)) {
				ControlSlider control;
				switch (controlMeasurement) {
					case "airflowControl":
					case "drumPressureControl":
						control = mainPanelController.getAirflowControl();
						break;
					case "drumSpeedControl":
						control = mainPanelController.getSpeedControl();
						break;
					default:
						control = mainPanelController.getGasControl();
				}
				measurementHub.getMeasurementSources().stream()
						.filter(source -> source instanceof MeasurementReaderWriter && source.getFactory().getUnit(controlMeasurement) != null && appModel.getChannel(controlMeasurement).getSourceFactory().equals(source.getFactory().getClass()))
						.findFirst()
						.ifPresent(source -> {
							appModel.addSettingsListener(control);
							control.setSource((MeasurementReaderWriter) source, controlMeasurement, source.getFactory().getUnit(controlMeasurement));
						});
			}
		}

		mainPanelController.getSwitchProfileButton().setOnAction(e -> this._lambda$proceedLogin$58(e));

		mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
		mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
		state.replayAvailableProperty().bind(state.replayEnabledProperty().and(mainPanelController.getGasControl().configuredProperty()).and(Bindings.createBooleanBinding(() -> {
			Profile profile = mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get();
			return profile != null && appModel.getData().getReferences().get(profile.getId()) != null && appModel.getData().getReferences().get(profile.getId()).getCurves().containsKey("gasControl") && appModel.isControlActive();
		}, mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty())));

		String title = System.getProperty("org.pelviria.roastingintelligence.version");
		title = (title == null ? "0.0" : title.trim()) + (appModel.isDemoMode() ? " - Demo" : "");
		String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
		if (instance != null) {
			title += " - " + instance;
		}

		application.getStage().hide();

		Scene scene = application.switchScene(title, mainPanel);
		application.getStage().show();

		componentManager.restore(application.getStage(), "RoastingIntelligenceFrame");

		scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

		scene.setOnKeyPressed(this::_lambda$proceedLogin$60);
		scene.setOnKeyReleased(this::_lambda$proceedLogin$61);
		setupKeyboardShortcuts(scene);

		selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
		if (selectedLotIds == null) {
			selectedLotIds = new Long[0];
		}

		mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener(this::_lambda$proceedLogin$62);

		SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
		supportSlidingPanel.getSubmitButton().setOnAction(e -> this._lambda$proceedLogin$63(supportSlidingPanel, e));

		mainPanelController.getSyncButton().setOnAction(e -> this.syncAll(e));

		mainPanelController.getPreferencesButton().setOnAction(e -> showPreferences(e));

		profilePopup = new Popup();
		profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
		profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
		profilePopup.setAutoHide(true);
		profilePopup.setConsumeAutoHidingEvents(true);
		profilePopup.setHideOnEscape(true);
		profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, e -> this._lambda$proceedLogin$64(e));

		switchToStartPanel();
		measurementHub.start();
		appModel.updateAutoStartMode();
		appModel.fireSettingsChanged();
		syncService.addMessageListener(this);
		appModel.activate();
		this.dataReceived(appModel.getData());

		if (appModel.areCredentialsSet()) {
			try {
				syncService.loadMachines();
				syncService.uploadRoasts();
				syncService.syncDataNonBlocking();
				syncTasks();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		syncService.execute(new VersionChecker(this, appModel.getVersion()));

		// check if there were issues on setup that need to be announced
		// at this point the GUI is ready
		startTimeline();

		state.roastInProgressProperty().addListener((o, p, c) -> this._lambda$proceedLogin$65(o, p, c));

		if (!setupWarnings.isEmpty()) {
			Button closeButton = new Button();
			closeButton.setAlignment(Pos.TOP_LEFT);
			closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
			closeButton.getStyleClass().add("button--transparent");
			MessageBox warningPanel = mainPanelController.showMessagePanel(Stream.concat(Stream.<String>of(Messages.m_("The following errors occurred on application startup:")), setupWarnings.stream()).collect(Collectors.joining("\n\n")).toString(), "info-message--warning", closeButton);
			warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

			closeButton.setOnAction(e -> this._lambda$proceedLogin$66(warningPanel, e));
		}

		state.replayingProperty().addListener((o, p, c) -> this._lambda$proceedLogin$68(o, p, c));

		mainPanelController.getAutoStartReadyIcon().visibleProperty().bind(mainPanelController.autoStartSourceFactoryProperty().isNotNull().and(state.roastInProgressProperty().not()));
		mainPanelController.getAutoStartReadyIcon().managedProperty().bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

		application.getStage().show();
		application.getStage().setOnShown(e -> this._lambda$proceedLogin$69(e));

		Platform.runLater(JavaFxController.this::installWhatsNewHandler);
	}
}
