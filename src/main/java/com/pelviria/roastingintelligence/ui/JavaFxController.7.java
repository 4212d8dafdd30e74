package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class JavaFxController implements ApplicationController, MeasurementListener,
		CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final ExecutorService controlExecutor = Executors
	.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final ComponentManager componentManager;

	private final AlarmController alarmController = new AlarmController();

	private MeasurementHub measurementHub;

	/** current roasting model */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	/** last selected lotIds stored in preferences */
	private Long[] selectedLotIds;



	@Override
	public boolean startRoasting() {
		assert (Platform.isFxApplicationThread());
		if (roastingModel != null) { throw new IllegalStateException(
		"Roasting model already set"); }

		// synchronize the clock
		NanoTime.sync();

		// wipe current measurements
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("Please select a machine first!"));
			return false;
		}

		// check if all components have been set
		Map<Lot, Measure> lotComponents = mainPanelController
		.getPreparationPanel().getLotComponents();
		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("You have to select a lot for every component!"));
			return false;
		}

		// check if at least one channel is active
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART)
				&& channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL,
			Messages.m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// store selected lot IDs
		int i = 0;
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getPreparationPanel()
		.getStartWeight().doubleValue();

		// create roasting model
		roastingModel = roastingManager.startRoasting(
			appModel, measurementHub, startWeight, this);

		roastingModel.addCommentListener(new CommentListener() {

			@Override
			public void commentAdded(RoastingComment comment) {
				JavaFxController.this.addRoastingComment(comment);
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				JavaFxController.this.updateRoastingComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				JavaFxController.this.removeRoastingComment(comment);
			}

		});

		// commit selection
		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (log.isInfoEnabled()) {
				log.info("Roasting " + entry.getKey() + " / " + entry.getValue());
			}
		}

		// the LotSources from the transactions should be added to the resulting Roast
		roastingModel.getRoast().getLot().getSources()
		.addAll(roastingModel.createTransactions());

		state.setPhase(AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel
			.getAutoStartMode()) ? JavaFxApplicationState.Phase.DETECTING
			: JavaFxApplicationState.Phase.ROASTING);

		// put initial values from the current source readings
		Map<MeasurementSource, Map<String, Double>> valuesBySource =
		new HashMap<MeasurementSource, Map<String, Double>>();
		for (Channel channel : roastingModel.getChannels()) {

			if (roastingModel.getCurveModel(channel).getValue(0L) != null) {
				// channel already has an initial value
				continue;
			}
			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (!values.containsKey(channel.getName())) {
					continue;
				}
				if (!source.getFactory().getClass()
				.equals(channel.getSourceFactory())) {
					continue;
				}
				double initialValue = MathUtil.roundHalfToEven(values.get(channel
					.getName()), 1);
				if (initialValue > -500 && initialValue < 3000) {
					roastingModel.put(channel, roastingModel.getInitialDate(),
						initialValue);
				}
			}
		}

		measurementHub.addModel(roastingModel);

		// store ambient temp
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put("ambientTemperature",
				ambientTemperature.toUnit(appModel.getPreferences()
				.getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(roastingModel,
				AlarmTriggeringPhase.ROASTING);

			if (mainPanelController.getAlarmsSlidingPanel().isManageSelected()) {
				mainPanelController.getToggleButtonAlarmsLog().fire();
			}
		}

		// restore open/closed states of the titled panes
		PlatfromScheduler.schedule(() -> {
			componentManager.restore(mainPanelController.getReferencePanel(),
				"RoastReferenceTitledPane");
			componentManager.restore(mainPanelController.getCommentsPanel(),
				"RoastCommentsTitledPane");
		}, 500, TimeUnit.MILLISECONDS);

		return true;
	}

	private Map<String, String> getReplayMeasurements(Collection<Channel> channels,
			Roast replayRoast) {

		List<Channel> controlChannels = new ArrayList<>();

		// get control channels
		for (Channel channel : channels) {
			if (channel.isActive()) {
				if (channel.getName().matches(".+[cC]ontrol")) {
					// matching channel name
					controlChannels.add(channel);
				}
			}
		}

		// map control channels to replay measurements
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			// check if replay roast has a measurement <controlChannelName>
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(),
					controlChannel.getName());
			} else {
				// lets see if we find an alias
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
				.retrieveSingleton(controlChannel.getSourceFactory());
				if (sourceFactory == null) {
					continue;
				}
				String replayMeasurement = sourceFactory
				.getAlias(controlChannel.getName());
				if (controlChannel.getName().equals(replayMeasurement)) {
					continue;
				}
				if (replayRoast.getCurves().containsKey(replayMeasurement)) {
					replayControlMeasurement.put(controlChannel.getName(),
						replayMeasurement);
				}
			}
		}

		return replayControlMeasurement;
	}

	private void replayRoasting() {
		assert (Platform.isFxApplicationThread());

		Data data = appModel.getData();

		if (appModel.getSelectedProfileId() == null
			|| !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application
			.getStage(), Messages.m_("No profile"),
			Messages.m_("No profile loaded!"));
			return;
		}

		Roast replayRoast = (Roast) data.getReferences()
		.get(appModel.getSelectedProfileId());

		Map<String, String> replayControlMeasurement = getReplayMeasurements(
			appModel.getActiveChannels(), replayRoast);

		// start roasting before replaying
		boolean roastingStarted = startRoasting();
		if (!roastingStarted) {
			return;
		}

		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();

			if (!controlMeasurement.matches(".+[cC]ontrol")) {
				continue;
			}

			if (!appModel.isChannelActive(controlMeasurement)) {
				continue;
			}

			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application
				.getStage(), Messages.m_("Error starting replay for {0}",
				Messages.m_(controlMeasurement)), Messages
				.m_("No writable source found to control!"));
				continue;
			}
			initWritableSource(replayMeasurement, controlMeasurement, writableSource,
				0);
			state.setReplayStarted(true);
			state.setReplaying(true);

			// sync the execution to the full seconds of the current time
			long time = NanoTime.currentTimeMillis();
			// rounds the time and adds a second (so scheduling works in a second)
			long timeRoundedWithOneSecond = (time / 1000L) * 1000L + 1000L;
			// shift 250 ms earlier, so scheduled tasks are likely to run too early instead of too late
			int initialDelay = 250 + (int) (timeRoundedWithOneSecond - time) - 500;

			RoastReplayer replayer = new RoastReplayer(replayMeasurement,
			controlMeasurement, writableSource, roastingModel,
			replayRoast, c -> controlExecutor.execute(c));
			replayers.add(replayer);
			controlFutures.add(
				roastingManager.getExecutor().scheduleAtFixedRate(replayer,
					initialDelay, 1000, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		roastingManager.forceStart(roastingModel,
			DateUtil.newDateTruncated(3L));
	}

	/**
	 * suspend roasting
	 */
	private void suspendRoasting() {

		TitledPane referencePanel = mainPanelController.getReferencePanel();
		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		if (state.getPhase() == JavaFxApplicationState.Phase.ROASTING) {
			componentManager.store(referencePanel, "RoastReferenceTitledPane");
			componentManager.store(commentsPanel, "RoastCommentsTitledPane");
		} else if (state.getPhase() == JavaFxApplicationState.Phase.STOPPED) {
			componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
			componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		}

		if (!replayers.isEmpty()) {
			// cancel replayers
			controlFutures.forEach(f -> f.cancel(false));
			controlFutures.clear();
			replayers.clear();
			Roast replayRoast = (Roast) roastingModel.getData().getReferences().get(
				appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(
				appModel.getActiveChannels(), replayRoast);

			// reset the controlled outputs
			for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();

				MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
				initWritableSource(replayMeasurement, controlMeasurement,
					writableSource, appModel.getPreferences().getResetGasThreshold());
			}
		}
		state.setReplaying(false);
		state.setReplayStarted(false);

		alarmController.getAlarmService().detach();
	}

	/**
	 * aborts roasting after confirmation
	 */
	private void abortRoasting() {
		assert (Platform.isFxApplicationThread());

		if (roastingModel == null) { throw new IllegalStateException(
				"No roasting model set"); }

		Alert alert =
		JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages
		.m_("Abort roasting"), Messages
		.m_("Do you want to abort this roast and discard all recorded data?"),
		"button--warning", ButtonType.OK, ButtonType.CANCEL);

		Button okButton = (Button) alert.getDialogPane().lookupButton(
			ButtonType.OK);
		okButton.setText(Messages.m_("Discard"));
		Optional<ButtonType> result = JavaFxUtil.center(application
		.getStage(), alert).showAndWait();

		if (result.get() != ButtonType.OK) { return; }

		// reset sliding button to start state
		if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController
			.getPrimaryButton().getOnAction();
			stopHandler.reset(mainPanelController.getPrimaryButton());
		}

		suspendRoasting();

		roastingManager.abortRoasting(roastingModel);

		// need to manage whether between batch measurement is running
		if (appModel.getBetweenBatchLog() == null && appModel
		.getBetweenBatchModel() != null) {
			// between batch timer not running, but model still there
			finishBetweenBatchModel();
		} else if (appModel.getBetweenBatchLog() != null && appModel
		.getBetweenBatchModel() == null) {
			// between batch timer running, but not started yet
			// we need to initialize the between batch model
			// start at the next full second
			Date startDate = new Date(MathUtil.floorLong(NanoTime
			.currentTimeMillis() + 1000L, 1000L));
			initBetweenBatchModel(startDate);
			if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				mainPanelController.showBetweenBatchTimer(0L);
			} else {
				mainPanelController.hideBetweenBatchTimer();
			}
		} // otherwise, already running, nothing to do

		switchToStartPanel();

		state.setRoastConsistent(true);
	}

	private void initBetweenBatchModel(Date startDate) {
		BetweenBatchModel betweenBatchModel = new BetweenBatchModel(appModel,
		startDate);
		appModel.setBetweenBatchModel(betweenBatchModel);
		measurementHub.addModel(betweenBatchModel);
		betweenBatchModel.addCommentListener(new CommentListener() {

			@Override
			public void commentAdded(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart()
				.addComment(comment, "beanTemperature");
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart().updateComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				mainPanelController.getBetweenBatchChart().removeComment(comment,
					"beanTemperature");
			}

		});

		state.setBetweenBatchStopped(false);

		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(betweenBatchModel,
				AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	private void finishBetweenBatchModel() {
		BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
		if (betweenBatchModel != null) {
			measurementHub.removeModel(betweenBatchModel);

			if (appModel.getBetweenBatchLog() != null) {
				roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(),
					betweenBatchModel);
			}
			appModel.setBetweenBatchModel(null);
		}
	}

	/**
	 * aligns the between batch curves with the end of the roast curves
	 */
	private void syncBetweenBatchModel() {
		for (Channel channel : roastingModel.getChannels()) {
			CurveModel roastCurve = roastingModel.getCurveModel(channel)
			.getRootModel();
			CurveModel betweenBatchCurve = appModel.getBetweenBatchModel()
			.getCurveModel(channel).getRootModel();
			if (betweenBatchCurve.getValues().isEmpty()) {
				// nothing recorded in between batches for this channel
				continue;
			}
			if ((Long) roastCurve.getValues().lastKey() >= (Long) betweenBatchCurve.getValues()
			.firstKey()) {
				// roast curve overlaps or closely touches between batch curve
				// add curve beyond roasting to betweenBatch
				betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(
					roastingModel.getEffectiveEndDate().getTime() + 1000L));
			} else {
				// remove overlapping curve values from betweenBatchCurve
				Iterator<Long> it = betweenBatchCurve.getValues().keySet()
				.iterator();
				while (it.hasNext()) {
					if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void stopRoasting() {
		assert (Platform.isFxApplicationThread());
		suspendRoasting();
		roastingManager.stopRoasting(roastingModel);
		initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime()
			+ 1000L));
		switchToFinishPanel();
	}

}
