package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.jfree.chart.fx.ChartViewer;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {
	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final AppModel appModel;
	private final CsarConnection connection;
	private final AlarmController alarmController = new AlarmController();
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	public void setRoastingReference(final RoastingModel roastingModel, final Roast roast) {
		mainPanelController.getCommentsPanel().setVisible(roast != null);

		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getReferenceContentPanel().getChildren().clear();
		if (roast == null) {
			return;
		}
		final List<TitledValueLabel> titledValueLabels = new ArrayList<>();
		for (final String line : roast.toSummary()) {
			final int separatorIndex = line.indexOf(':');
			if (separatorIndex <= 0) {
				log.warn(String.format("Invalid reference string: missing ':' separator [%s].", line));
			}
			else if (separatorIndex == line.length() - 1) {
				log.warn(String.format("Invalid reference string: missing value [%s].", line));
			}
			else {
				final String title = line.substring(0, separatorIndex).trim();
				final String value = line.substring(1 + separatorIndex).trim();
				titledValueLabels.add(new TitledValueLabel(title, value));
			}
		}
		if (!titledValueLabels.isEmpty()) {
			mainPanelController.getReferencePanel().setVisible(true);
			/*@formatter:off*/
			Platform.runLater(
				() -> titledValueLabels.forEach(
					(label) -> mainPanelController.getReferenceContentPanel().getChildren().add(label))
			);
			/*@formatter:on*/
		}

		final CurveChart chart = roastChartWrapper.getChart();

		final Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());
		for (final Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			final String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			final Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null) {
				model = new ConverterCurveModel(model, preferredUnit);
			}
			final Channel channel = roastingModel.getChannel(entry.getKey());
			if ((chart != null) && (channel != null) && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, java.awt.Color.GRAY);
				if (channel.isRorEnabled()) {
					CurveModel rorModel = new RorCurveModel(model, roastingModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, java.awt.Color.LIGHT_GRAY);
				}
			}
		}
		if (chart != null) {
			for (final RoastingComment comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					chart.addComment(comment, java.awt.Color.GRAY, Defaults.COLOR_COMMENTS, "Perfect " + Messages.m_("beanTemperature"));
				}
			}
		}
	}

	public RoastChartWrapper createChartWrapper() {
		final Font fxFont = Font.getDefault();
		final java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont.getSize()));

		final CurveChart roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		eventAnnotations.clear();

		final RoastChartWrapper wrapper = new RoastChartWrapper();
		wrapper.init(roastingChart, isFlickPredictionPossible());
		wrapper.setOnResetAction((e) -> _lambda$createChartWrapper$105((ActionEvent) e));
		AlarmsUtil.addAlarmsBorderHandler(wrapper.getChartViewer(), alarmController);
		return wrapper;
	}

	public void updateRoastChart() {
		final CurveChart roastingChart = roastChartWrapper != null ? roastChartWrapper.getChart() : null;
		if (roastingChart != null) {
			final Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			// make sure we do include the beginning
			final long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
			roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
			roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
			roastingChart.setValueAutoRange(true);
			roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(), appModel.getPreferences().getMaxTemp());
			roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(), appModel.getPreferences().getMaxRiseRate());
		}
	}

	public void resetChartAxes() {
		updateRoastChart();
		final BetweenBatchChartWrapper wrapper = mainPanelController.getBetweenBatchPanel().getChartWrapper();
		if (wrapper != null) {
			final ChartViewer viewer = wrapper.getChartViewer();
			if (viewer != null) {
				ChartUtils.restoreZoom(viewer);
			}
		}
	}

	public void removeReference(final Roast roast) {
		final CurveChart chart = roastChartWrapper.getChart();

		for (final Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			final String modelName = "Perfect " + Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName + "RoR");
		}
		for (final RoastingComment comment : roast.getComments()) {
			chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
		}
		chart.resetMarkerOffset();
	}

	private void updateAnnotation(final String event, final Long start, final Long end, final Long referenceTime, final String text, final Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			if ((annotation.getX1() == start.doubleValue()) && (annotation.getX2() == end.doubleValue())) {
				return;
			}
			eventAnnotations.remove(event);
			roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
		}
		try {
			annotation = roastChartWrapper.getChart().annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		}
		catch (final Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}

	public void updateModulationStages() {
		final Long colorChangeTime = roastingModel.getEventTime("colorChange");
		final Long firstCrackTime = roastingModel.getEventTime("firstCrack");

		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}

		if ((colorChangeTime == null) && (firstCrackTime == null)) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, roastingModel.getDuration(), referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
			return;
		}

		if (colorChangeTime != null) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, colorChangeTime, referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
		}
		else if (firstCrackTime != null) {
			final Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0l, firstCrackTime, referenceTime, Messages.m_("Drying"), Defaults.COLOR_DRYING);
		}

		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				final Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime, Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
			else {
				final Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(), referenceTime, Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
		}
		if (firstCrackTime != null) {
			final Long referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime, Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);
		}
	}

	public void packFiles(final File zipFile) throws IOException {
		final String[] fileNames = { "logging.properties", "machine.json", "preferences.json", "cache", "log", "outbox" };
		final Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (final String fileName : fileNames) {
			final File file = new File(appModel.getDataDirectory(), fileName);
			if (!file.exists()) {
				log.warn(file.getAbsolutePath() + " not found");
			}
			else if (file.isDirectory()) {
				for (final File child : file.listFiles()) {
					if (child.isFile()) {
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
					}
				}
			}
			else {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		final List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		if ((System.getProperty("java.io.tmpdir") != null) && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (final File logDirectory : logDirectories) {
			final File[] crashFiles = logDirectory.listFiles((f) -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
			if (crashFiles == null) {
				log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
				continue;
			}
			for (final File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		final File sentDirectory = new File(appModel.getDataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			final File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; (i < sentFiles.length) && (i < 5); i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}
		final byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (final java.util.Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				final File file = entry.getKey();
				if (file.getName().endsWith(".lck")) {
					continue;
				}
				try {
					zipStream.putNextEntry(entry.getValue());
				}
				catch (final ZipException ex) {
					log.error("Error adding file to archive", ex);
					continue;
				}
				inStream = new FileInputStream(file);
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}
		}
		finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}
	}

	public void exportFiles() {
		try {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
			final File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		}
		catch (final Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	public void createSupportTicket(final String subject, final String description) {
		try {
			final File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			final URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				final Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		}
		catch (final Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@vendor.example."));
	}

	@Override
	public void settingsChanged(final AppModel appModel) {
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
			}
			updateRoastChart();
			// toggle alarm sidebar button
			final AlarmService alarmService = alarmController.getAlarmService();
			final Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
			final AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();
			final boolean alarmsEnabled = appModel.getPreferences().isSoundAlarmOnEventsEnabled();
			alarmsSidebarButton.setVisible(alarmsEnabled);
			if (alarmsEnabled) {
				alarmService.resume();
			}
			else {
				alarmService.suspend();
			}
			alarmController.setToastNotificationEnabled(appModel.getPreferences().isAlarmsToastNotificationEnabled());
			alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), (e) -> {
				alarmsSlidingPanel.setManageSelected(false);
				if (!alarmsSlidingPanel.isVisible()) {
					alarmsSidebarButton.fire();
				}
			}).build());
			alarmController.toastNotificationSuspendedProperty().unbind();
			alarmController.toastNotificationSuspendedProperty().bind((ObservableValue) alarmsSlidingPanel.visibleProperty());
			// add alarms border handler to between batch panel
			if ((appModel.getBetweenBatchModel() != null) && appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				AlarmsUtil.addAlarmsBorderHandler(mainPanelController.getBetweenBatchPanel().getChartWrapper().getChartViewer(), alarmController);
			}
		});
	}

	@Override
	public void tasksReceived(final Collection<WorkerTask> tasks) {
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	@Override
	public void dataReceived(final Data data) {
		Platform.runLater(() -> {
			// Worker list
			mainPanelController.getPreparationPanel().getUserPanel().populateWorkerSelection(data.getWorkers(), appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson() : UserPanel.CURRENT_USER_SELECTION);

			// Scheduled List
			final Long lastScheduleId = appModel.getCurrentScheduleId();
			final Scheduled lastSchedule = (Scheduled) appModel.getScheduledRoasts().get(lastScheduleId);
			boolean scheduledSelected = false;
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
			if (!state.getRoastInProgress()) {
				int i = 0;
				final Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (final Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = lot != null ? lot.getId() : null;
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			}
			else if (lastScheduleId != null) {
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
		});
	}

	@Override
	public void roastsUploaded(final int count) {
		Platform.runLater(() -> {
			mainPanelController.getProductionPanel().setSyncSuccessful(count >= 0);
			mainPanelController.populateProductionPanel(appModel.getRecentRoasts());
		});
		syncTasks();
	}

}
