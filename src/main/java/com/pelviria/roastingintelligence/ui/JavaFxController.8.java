package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import jakarta.ws.rs.NotAuthorizedException;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController
		implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final ExecutorService syncExecutor = Executors
			.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	private final ExecutorService controlExecutor = Executors
			.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;

	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
	
	private Runnable shutdownHook;

	private FinishPanel finishPanel;
	private BorderPane mainPanel;

	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			log.error("Error updating tasks", this.getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Error updating task:") + " " + this.getException().getMessage());
		}
	}


	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();

		TitledPane referencePanel = mainPanelController.getReferencePanel();
		componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
		
		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		
		Double maxStartWeight = roastingModel.getMaxStartWeight();
		double start = finishPanel.getStartWeight().doubleValue();
		double end = finishPanel.getEndWeight().doubleValue();

		// check if the entered start and end weight make sense
		if (start < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is negative!"));
			return;
		}
		if (end < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is negative!"));
			return;
		}
		if ((maxStartWeight != null) && (start > maxStartWeight)) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		if (start < end) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}

		Roast r = roastingModel.getRoast();

		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());

		// check for CurveModels that will be truncated and warn user, so he can
		// adjust key values of roast
		if ((roastingModel.getStartOffset() != 0) || (roastingModel.getEndOffset() != 0)) {
			for (CurveModel curveModel : roastingModel.getCurves().values()) {
				if (!curveModel.getValues().isEmpty()
						&& (curveModel.getValues().lastKey().longValue() > roastingModel.getDuration())) {
					Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Warning"),
							Messages.m_(
									"Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
							"button--warning", ButtonType.YES, ButtonType.NO);
					alert.getDialogPane().setMinWidth(600);
					Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
					if (result.get() != ButtonType.YES) {
						return;
					}
					break;
				}
			}
		}

		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Warning"),
					Messages.m_(
							"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
					"button--warning", ButtonType.YES, ButtonType.NO);
			alert.getDialogPane().setMinWidth(600);
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return;
			}
		}

		roastingModel.getRoast().setStartWeight(
				new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));
		Number value1 = finishPanel.getRoastValue1();
		if (value1 != null) {
			Measure m = new Measure(value1.doubleValue(), finishPanel.getRoastValue1Unit());
			r.getMeasures().put("roastValue", m);
		}
		Number value2 = finishPanel.getRoastValue2();
		if (value2 != null) {
			Measure m = new Measure(value2.doubleValue(), finishPanel.getRoastValue2Unit());
			r.getMeasures().put("roastValue2", m);
		}

		// finalize the roast with the entered end weight and notes
		r = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(),
				finishPanel.getNotes());

		appModel.addRecentRoast(r);
		mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

		syncService.uploadRoasts();

		// update lot weights
		for (LotTransaction lt : roastingModel.getRoast().getLot().getSources()) {
			Lot l = roastingModel.getData().getLots().get(lt.getLot());
			if (l != null) {
				l.setWeight(l.getWeight().subtract(lt.getWeight().toUnit(l.getWeight().getUnit())));
			}
		}

		if (appModel.getCurrentScheduleId() != null) {
			Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled).findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
		}
		resetSchedule();
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		syncBetweenBatchModel();
		switchToStartPanel();
	}

	private boolean confirmClose() {
		WindowManager wm = WindowManager.get();
		wm.lock();
		new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());
		if (mainPanel != null) {
			VeilSupport.disableApplicationMenu(mainPanel.getScene());
		}

		try {
			if (state.getRoastInProgress()) {
				Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Window closing"),
						Messages.m_("A roast is in progress! Do you really want to close the application?"),
						"button--warning", ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}

			File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
			if (!appModel.isRestartRequired() && (unsynchedFiles != null) && (unsynchedFiles.length > 0)) {
				Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Synchronization pending"),
						Messages.p_("An unsynchronized file is still waiting for upload!",
								"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length)
								+ "\n" + Messages.m_("Do you really want to close the application?") + "\n\n"
								+ Messages.m_(
										"Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
						"button--warning", ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}
		} finally {
			if (mainPanel != null) {
				VeilSupport.enableApplicationMenu(mainPanel.getScene());
			}
			wm.unlock();
		}

		return true;
	}

	public void logout() {
		if (!confirmClose()) {
			return;
		}

		Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Logout"),
				Messages.m_(
						"By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"),
				"button--warning", ButtonType.CANCEL, ButtonType.OK);
		alert.getDialogPane().setPrefWidth(600);
		((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

		if (result.get() != ButtonType.OK) {
			return;
		}

		log.info("Clearing preferences");
		appModel.setSyncTime(0L);
		appModel.setUserName(null);
		appModel.setPassword(null);
		appModel.setRememberPassword(false);
		appModel.setSelectedRoastingPerson(null);
		appModel.setSelectedMachine(null);
		appModel.setSelectedProfile(null);
		appModel.setData(new Data());

		preferences.setId("selectedProfileId", null);
		preferences.setArray("RoastingStartPanel.selectedLots", null);

		startShutdown();
	}

	private void doClose() {
		if (confirmClose()) {
			startShutdown();
		}
	}
	
	@Override
	public void close() {
		Platform.runLater(() -> doClose());
	}

	public synchronized void startShutdown() {
		Task<Void> t = new ProgressTask<Void>(application.getStage(), Messages.m_("Shutting down ...")) {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (Exception ex) {
					log.error("Error shutting down", ex);
				} finally {
					Platform.exit();
				}
				return null;
			}
		};

		Thread thread = new Thread(t, "Shutdown");
		thread.start();
	}

	protected synchronized void shutdown() throws Exception {
		PlatfromScheduler.shutdown();
		syncExecutor.shutdown();
		controlExecutor.shutdown();
		if (mainPanelController != null) {
			componentManager.store(application.getStage(), "RoastingIntelligenceFrame");
			stopTimeline();
			stopStopRoastingTimer();
			syncService.removeMessageListener(this);
			appModel.removeCsarDataListener(this);
			measurementHub.stop();
			syncService.shutdown();
		}

		try {
			connection.close();
		} catch (Exception ex) {
			log.error("Error closing connection", ex);
		}
		
		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"), message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
				break;
			case SUCCESS:
				JavaFxUtil.showAlert(Alert.AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"), message);
				break;
			default:
				JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	public void openOnline(Roast r) {
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", r.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment rc) {
		assert Platform.isFxApplicationThread();

		roastChartWrapper.getChart().addComment(rc, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();

		roastChartWrapper.getChart().updateComment(comment);
		for (AreaAnnotation a : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotatation(a);
		}
		eventAnnotations.clear();
	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().removeComment(comment, "beanTemperature");
		for (AreaAnnotation a : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotatation(a);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}

		connection.update(roast);
		syncService.loadChecks(roast);

		Platform.runLater(() -> mainPanelController.getProductionList().refresh());

		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
	}

	private void syncData() {
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}

		ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(), mainPanelController.getSyncAnimation()) {
			@Override
			protected Void call() throws Exception {
				syncService.uploadRoastsBlocking();
				if (Thread.interrupted()) {
					return null;
				}

				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}

				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				
				return null;
			}

			@Override
			protected void succeeded() {
				log.info("Sync done");
			}

			@Override
			protected void cancelled() {
				log.info("Syncing data cancelled");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}
				
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};

		syncExecutor.execute(syncTask);

	}

	public void syncData(ActionEvent e) {
		syncData();
	}

	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.error("Error loading tasks", t);
				} else {
					appModel.setTasks(r);
					appModel.fireCsarTasksReceived();
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	// syncs the tasks while showing a progress monitor
	private void syncTasksBlocking() {
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		syncTasks();
	}

	private void syncAll(ActionEvent e) {
		syncAll();
	}
}
