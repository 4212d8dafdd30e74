/*
 * Lays out and updates the main window after FXML has injected its nodes. initialize builds the
 * sync spin, hands the three control sliders to the toggle bar, sizes the timers inside the status
 * bar, couples the alarms log toggle with the alarms sidebar and starts in the disconnected state.
 * The other public methods refill the start panel, production and task lists, comment hints and
 * message boxes from the model passed in, and updateStatusPanels refreshes channel readouts and
 * control sliders from a MeasurementModel. The channel order comes from settingsChanged, which
 * also clears the channel labels so the next updateStatusPanels builds fresh ones. The getters
 * hand the injected nodes to other code for wiring.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.ReferenceInfoPanel;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.util.ChannelComparator;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import com.pelviria.util.model.Unit;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.animation.Animation;
import javafx.animation.RotateTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

public class MainPanelController implements Initializable, SettingsListener {

	@FXML private BorderPane centerPanel;
	@FXML private Node startPanel;
	@FXML private VBox messagePanel;
	@FXML private PreparationPanel preparationPanel;
	@FXML private StatisticsPanel statisticsPanel;
	@FXML private ReferenceInfoPanel referenceInfoPanel;
	@FXML private QualityPanel qualityPanel;
	@FXML private Button primaryButton;
	@FXML private Button secondaryButton;
	@FXML private Button syncButton;
	@FXML private Button preferencesButton;
	@FXML private SlidingPanel slidingPanel;
	@FXML private ProductionSidebar productionPanel;
	@FXML private TasksPanel tasksPanel;
	@FXML private CommentsPanel commentsSlidingPanel;
	@FXML private AlarmsSidebar alarmsSlidingPanel;
	@FXML private SupportSidebar supportSlidingPanel;
	@FXML private Button commentsSidebarButton;
	@FXML private Button alarmsSidebarButton;
	@FXML private ToggleButton toggleButtonAlarmsLog;
	@FXML private Label unacknowledgedTriggeredAlarmsTag;
	@FXML private TitledPane referencePanel;
	@FXML private Pane referenceContentPanel;
	@FXML private TitledPane commentsPanel;
	@FXML private VBox upcomingCommentsPanel;
	@FXML private Button commentConfigurationButton;
	@FXML private Pane sourceStatusPanel;
	@FXML private Label sourceStatusValue;
	@FXML private Pane channelStatusPanel;
	@FXML private StatusDot connectionStatusDot;
	@FXML private Label connectionStatusLabel;
	@FXML private Pane timerPanel;
	@FXML private TimerLabel timerLabel;
	@FXML private TimerLabel secondaryTimerLabel;
	@FXML private PercentageLabel percentageLabel;
	@FXML private TimerLabel betweenBatchTimerLabel;
	@FXML private TextFlow statusLabel;
	@FXML private Label statusText;
	@FXML private Pane switchProfilePanel;
	@FXML private Label profileLabel;
	@FXML private Button switchProfileButton;
	@FXML private ToggleSwitch replaySwitch;
	@FXML private ControlToggleBar controlToggleBar;
	@FXML private Pane controlsPanel;
	@FXML private ControlSlider gasControl;
	@FXML private ControlSlider airflowControl;
	@FXML private ControlSlider speedControl;
	@FXML private BetweenBatchPanel betweenBatchPanel;
	@FXML private Node autoStartReadyIcon;

	/**
	 * Built in initialize but not started here; other code reaches it through getSyncAnimation.
	 */
	private Animation syncAnimation;
	private MessageListener messageListener;
	/**
	 * Only stored and returned in this class; nothing here reads it to decide the connection
	 * display.
	 */
	private boolean connectedOveride;
	/**
	 * Empty until settingsChanged copies the preference; ChannelComparator in updateStatusPanels
	 * uses it to order the status labels.
	 */
	private String[] channelOrder = new String[0];

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		syncButton.setGraphic(Icon.SYNC.load());
		// One full turn per second, repeated without end; the graphic must be set first because
		// the transition is bound to the node that exists at this point.
		RotateTransition rotation = new RotateTransition(Duration.seconds(1), syncButton.getGraphic());
		rotation.setByAngle(360);
		rotation.setCycleCount(Animation.INDEFINITE);
		syncAnimation = rotation;
		// The parent of controlsPanel is cast to Pane, so the FXML must nest the controls panel in
		// a Pane or this throws ClassCastException.
		controlToggleBar.init(controlsPanel, (Pane) controlsPanel.getParent(), gasControl, airflowControl, speedControl);
		// the timers keep their width while the status bar holds them beside its other parts; else the last timers are cut
		HBox statusBar = (HBox) timerPanel.getParent();
		// The status bar must be an HBox inside a Region, again fixed by the FXML structure; other
		// layouts fail here with ClassCastException.
		Region statusBarArea = (Region) statusBar.getParent();
		// Example: area width 800, insets 10 and 10, two other managed children with minimum
		// widths 150 and 200, spacing 8: others = 20 + 158 + 208 = 386, room = 414; with a
		// preferred width of 500 the minimum is 414, and it never falls below the main timer's
		// width (say 120). Spacing is counted once per other managed child, and unmanaged children
		// take no room.
		timerPanel.minWidthProperty().bind(Bindings.createDoubleBinding(() -> {
			double others = statusBar.getInsets().getLeft() + statusBar.getInsets().getRight();
			for (Node child : statusBar.getChildren()) {
				others += child.isManaged() && child != timerPanel ? child.minWidth(-1) + statusBar.getSpacing() : 0;
			}
			return Math.max(timerLabel.getWidth(), Math.min(timerPanel.prefWidth(-1), statusBarArea.getWidth() - others));
		}, statusBarArea.widthProperty(), timerLabel.widthProperty(), secondaryTimerLabel.visibleProperty(), percentageLabel.visibleProperty()));
		// This listener and the next keep the toggle and manageSelected opposite; JavaFX fires no
		// change when a property is set to its current value, so the pair stops after one round.
		toggleButtonAlarmsLog.selectedProperty().addListener((o, wasLog, log) -> alarmsSlidingPanel.setManageSelected(!log));
		alarmsSlidingPanel.manageSelectedProperty().addListener((o, wasManage, manage) -> toggleButtonAlarmsLog.setSelected(!manage));
		// the status texts show on one line, cut with an ellipsis where they don't fit; they take only the room
		// the readouts leave, but the start checks' message keeps its width (bindStartButtons)
		statusLabel.getChildren().addListener((InvalidationListener) o -> {
			statusText.textProperty().bind(Bindings.concat(statusLabel.getChildren().stream()
					.filter(n -> n instanceof Text).map(n -> ((Text) n).textProperty()).toArray()));
			// Set after each change; bindStartButtons sets its own width after replacing the
			// children, so its message, whose replacement runs this listener first, keeps the
			// computed size.
			statusText.setPrefWidth(0);
		});
		// The status stays disconnected until setConnected is called.
		setDisconnected();
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		// Clearing makes the next updateStatusPanels see a count mismatch and create new labels,
		// unless no channel is shown in the status.
		channelStatusPanel.getChildren().clear();
		channelOrder = appModel.getPreferences().getChannelOrder();
		// The auto-start factory is set only in MACHINE_EVENT mode; in any other mode it becomes
		// null, so getAutoStartReady returns false.
		preparationPanel.autoStartSourceFactoryProperty().set(AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode()) ? appModel.getAutoStartSourceFactory() : null);
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void populateStartPanel(AppModel appModel) {
		preparationPanel.init(appModel);
		// The start buttons are bound only while the start panel is the centre; otherwise
		// bindStartButtons has to be called when it is shown.
		if (centerPanel.getCenter() == startPanel) {
			bindStartButtons(appModel);
		}
		Profile profile = appModel.getSelectedProfile();
		// Without a selected profile the quality panel gets an empty component list rather than
		// null.
		qualityPanel.setBlendComponents(profile != null ? profile.getComponents() : List.of(), appModel.getData());
	}

	/** Start (and replay) stay disabled while the preparation is incomplete; the first problem is shown beside them. */
	public void bindStartButtons(AppModel appModel) {
		// Both buttons follow the same binding, so start and replay are enabled and disabled
		// together.
		BooleanBinding invalid = preparationPanel.createValidationBinding(appModel);
		primaryButton.disableProperty().bind(invalid);
		secondaryButton.disableProperty().bind(invalid);
		Text message = new Text();
		message.textProperty().bind(preparationPanel.createValidationMessageBinding());
		// Replacing the children runs the listener from initialize, which rebinds statusText to
		// this message and sets its width to 0; the next line then restores the computed width.
		statusLabel.getChildren().setAll(message);
		statusText.setPrefWidth(Region.USE_COMPUTED_SIZE);
	}

	public void setStartPanelReference(Profile profile, AppModel appModel) {
		// No profile means no reference, even if the model holds one.
		Roast reference = profile != null ? appModel.getCurrentReference() : null;
		statisticsPanel.reset(appModel.getPreferences().getTemperatureUnit());
		statisticsPanel.setVisible(reference != null);
		// The info panel is shown only when a profile is selected but has no reference; with no
		// profile both panels are hidden.
		referenceInfoPanel.setVisible(profile != null && reference == null);
		// The analysis is looked up by the reference lot's id; it is null when there is no
		// reference, no lot or no analysis stored for that lot.
		qualityPanel.setAnalysis(reference != null && reference.getLot() != null ? appModel.getData().getAnalyses().get(reference.getLot().getId()) : null, reference);
		if (reference != null) {
			statisticsPanel.init(reference);
			CurveChart chart = new CurveChart(2, CurveChart.FONT_MEDIUM);
			// Each reference curve is copied into its own model under its translated name and
			// drawn gray.
			reference.getCurves().forEach((name, curve) -> {
				StandardCurveModel model = new StandardCurveModel(Messages.m_(name), curve.getUnit());
				model.getValues().putAll(curve);
				chart.putPrimaryCurveModel(model, java.awt.Color.GRAY);
			});
			statisticsPanel.init(appModel, reference, chart.getJFreeChart());
			statisticsPanel.setNotes(reference.getNotes());
			// A profile is present here because a reference implies one; the goals are copied into
			// a queue, leaving the stored list untouched, passed to each add call and finally to
			// addOtherGoals.
			Queue<Goal> goals = new LinkedList<>(appModel.getData().getGoals().getOrDefault(profile.getId(), List.of()));
			statisticsPanel.addStatisticCurveStart(Measures.BEAN_TEMPERATURE, reference);
			statisticsPanel.addStatisticMeasure(Measures.START_WEIGHT, reference.getStartWeight(), goals);
			statisticsPanel.addStatisticMeasure(Measures.END_WEIGHT, reference.getEndWeight(), goals);
			// The change is negated and scaled: a weight change of -0.15 is shown as a loss of 15
			// %; without a change the measure is null.
			statisticsPanel.addStatisticMeasure(Measures.WEIGHT_LOSS, reference.getWeightChange() != null ? new Measure(-100 * reference.getWeightChange(), Unit.PERCENT) : null, goals);
			// Event times are added in ascending order of their time, whatever order the map holds
			// them in.
			reference.getEventTimes().entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> statisticsPanel.addTime(e.getKey(), e.getValue(), goals));
			reference.getMeasures().forEach((name, measure) -> {
				// Measures in a time unit (second, millisecond or duration) are shown as times;
				// null measures and all other units go to addStatisticMeasure.
				if (measure != null && measure.getUnit().isCompatible(Unit.SECOND)) {
					statisticsPanel.addTime(name, reference, goals);
				} else {
					statisticsPanel.addStatisticMeasure(name, reference, goals);
				}
			});
			// The duration is added last among the statistics and only when the reference has one.
			if (reference.getDuration() != null) {
				statisticsPanel.addTime(Measures.DURATION, reference.getDuration(), goals);
			}
			statisticsPanel.addOtherGoals(goals);
		}
	}

	public void populateProductionPanel(List<Roast> roasts) {
		List<Object> items = productionPanel.getListView().getItems();
		// else the removal passes the roast's selection to the schedule above it
		if (productionPanel.getListView().getSelectionModel().getSelectedItem() instanceof Roast) {
			// Only a selected roast is cleared; a selected schedule stays selected.
			productionPanel.getListView().getSelectionModel().clearSelection();
		}
		// Roasts are replaced as a group and appended after the schedules, which stay in place.
		items.removeIf(i -> i instanceof Roast);
		items.addAll(roasts);
	}

	public void populateProductionPanel(Collection<Scheduled> scheduled, JavaFxApplicationState state) {
		List<Object> items = productionPanel.getListView().getItems();
		items.removeIf(i -> i instanceof Scheduled);
		// Unfinished schedules are inserted at the top, so they always stand before the roasts;
		// finished ones are dropped.
		items.addAll(0, scheduled.stream().filter(s -> !s.isDone()).collect(Collectors.toList()));
		// Each call rebinds, replacing the earlier binding, so the list is disabled exactly while
		// a roast is in progress.
		productionPanel.getListView().disableProperty().bind(state.roastInProgressProperty());
	}

	public void populateTasksPanel(Collection<WorkerTask> tasks) {
		tasksPanel.getListView().getItems().setAll(tasks);
	}

	public List<WorkerTask> getTasksList() {
		// Returns the list view's own item list, so changes made to it show in the tasks panel.
		return tasksPanel.getListView().getItems();
	}

	public void initCommentsPanel(EnumSet<AppModel.Hint> hints) {
		// above the upcoming comments, whose panel holds comment labels only
		List<Node> children = ((Pane) upcomingCommentsPanel.getParent()).getChildren();
		children.removeIf(n -> n instanceof HintLabel);
		if (!hints.contains(AppModel.Hint.COMMENTS)) {
			// The hint goes first in the parent and is shown only until the COMMENTS hint is
			// recorded in the set.
			children.add(0, new HintLabel(Messages.m_("Click into the chart to add a comment")));
		}
	}

	/**
	 * Each call adds a new box below the existing ones; the caller keeps the returned box to
	 * remove it with removeMessagePanel.
	 */
	public MessageBox showMessagePanel(String text, String styleClass, Node... buttons) {
		MessageBox messageBox = new MessageBox();
		messageBox.setText(text);
		messageBox.getStyleClass().add(styleClass);
		messageBox.getChildren().addAll(buttons);
		messagePanel.getChildren().add(messageBox);
		return messageBox;
	}

	public void removeMessagePanel(MessageBox messageBox) {
		messagePanel.getChildren().remove(messageBox);
	}

	public void showMachineErrorPanel(EventHandler<ActionEvent> configureHandler) {
		Button configureButton = new Button(Messages.m_("Configure machine"));
		configureButton.setOnAction(configureHandler);
		// The error box is always shown; the warning is published as well only when a listener has
		// been set.
		showMessagePanel(Messages.m_("No machine or no channels are configured."), "info-message--error", configureButton);
		if (messageListener != null) {
			messageListener.publishMessage(MessageListener.MessageType.WARN, Messages.m_("No machine or no channels are configured."));
		}
	}

	public void setConnected(String text) {
		connectionStatusDot.setStatus(StatusDot.Status.SUCCESS);
		connectionStatusLabel.setText(text);
	}

	public void setDisconnected() {
		connectionStatusDot.setStatus(StatusDot.Status.ERROR);
		connectionStatusLabel.setText(Messages.m_("Disconnected"));
	}

	public boolean isConnectedOveride() {
		return connectedOveride;
	}

	public void setConnectedOveride(boolean connectedOveride) {
		this.connectedOveride = connectedOveride;
	}

	public void setSourceStatusValue(Measure value) {
		// One decimal in the default locale, for example 23.46 becomes "23.5" followed by the
		// translated unit; a missing value shows "-".
		sourceStatusValue.setText(value != null ? String.format("%.1f %s", value.getAmount(), Messages.m_(value.getUnit())) : "-");
	}

	public void updateStatusPanels(MeasurementModel model) {
		// Only channels visible in the status are shown, ordered by channelOrder through
		// ChannelComparator.
		List<Channel> channels = model.getChannels().stream().filter(c -> c.isVisible(Channel.Visibility.STATUS))
				.sorted(new ChannelComparator(channelOrder)).collect(Collectors.toList());
		// Labels are recreated only when the count changes; otherwise the existing labels are
		// updated in place by index, so label i always shows channel i of the sorted list.
		if (channelStatusPanel.getChildren().size() != channels.size()) {
			channelStatusPanel.getChildren().setAll(channels.stream().map(c -> new ChannelStatusLabel()).collect(Collectors.toList()));
		}
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			ChannelStatusLabel label = (ChannelStatusLabel) channelStatusPanel.getChildren().get(i);
			label.setName(Messages.m_(channel.getName()));
			label.setPrimaryValue(channel.isPrimary());
			label.setValueColor(JavaFxUtil.colorFromAwt(channel.getColor()));
			label.setValue(lastValue(model.getCurveModel(channel)));
			label.setRorVisible(channel.isRorEnabled());
			// The rate-of-rise value is fetched only for channels that have it enabled; disabled
			// ones just hide it.
			if (channel.isRorEnabled()) {
				label.setRorValue(lastValue(model.getRorModel(channel)));
			}
		}
		for (ControlSlider control : List.of(gasControl, airflowControl, speedControl)) {
			// A slider without a source is skipped; otherwise its measurement names the channel
			// holding the set value.
			Channel channel = control.getSource() != null ? model.getChannel(control.getMeasurement()) : null;
			if (channel != null) {
				control.processControlValue(lastValue(model.getCurveModel(channel)));
				// The actual value comes from the channel whose name is the measurement with
				// "Control" removed, e.g. "heaterControl" reads "heater"; if no such channel
				// exists only the set value is updated.
				Channel actual = model.getChannel(control.getMeasurement().replace("Control", ""));
				if (actual != null) {
					control.processValue(lastValue(model.getCurveModel(actual)));
				}
			}
		}
	}

	/**
	 * Gives the value at the latest time of the curve with the curve's unit; null when the curve
	 * is missing, empty or holds null at its last time.
	 */
	private static Measure lastValue(CurveModel curve) {
		if (curve == null || curve.getValues().isEmpty()) {
			return null;
		}
		Double value = curve.getValues().get(curve.getValues().lastKey());
		return value != null ? new Measure(value, curve.getUnit()) : null;
	}

	public void showBetweenBatchTimer(long time) {
		betweenBatchTimerLabel.setTime(time);
		betweenBatchTimerLabel.setVisible(true);
		// Visible and managed are switched together so the hidden timer takes no room in the
		// status bar.
		betweenBatchTimerLabel.setManaged(true);
	}

	public void hideBetweenBatchTimer() {
		betweenBatchTimerLabel.setVisible(false);
		betweenBatchTimerLabel.setManaged(false);
	}

	public void setBetweenBatchChartHandler(PopOverHandler<?> handler) {
		// The same handler receives both press and release on the chart.
		betweenBatchPanel.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, handler);
		betweenBatchPanel.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, handler);
	}

	public CurveChart getBetweenBatchChart() {
		return betweenBatchPanel.getChartWrapper().getChart();
	}

	public boolean getAutoStartReady() {
		// True only when settingsChanged left an auto-start factory set, which happens in
		// MACHINE_EVENT mode.
		return preparationPanel.getAutoStartSourceFactory() != null;
	}

	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return preparationPanel.autoStartSourceFactoryProperty();
	}

	public BorderPane getCenterPanel() { return centerPanel; }
	public Node getStartPanel() { return startPanel; }
	public VBox getMessagePanel() { return messagePanel; }
	public PreparationPanel getPreparationPanel() { return preparationPanel; }
	public Button getPrimaryButton() { return primaryButton; }
	public Button getSecondaryButton() { return secondaryButton; }
	public Button getSyncButton() { return syncButton; }
	public Animation getSyncAnimation() { return syncAnimation; }
	public Button getPreferencesButton() { return preferencesButton; }
	public SlidingPanel getSlidingPanel() { return slidingPanel; }
	public ProductionSidebar getProductionPanel() { return productionPanel; }
	public ListView<Object> getProductionList() { return productionPanel.getListView(); }
	public TasksPanel getTasksPanel() { return tasksPanel; }
	public CommentsPanel getCommentsSlidingPanel() { return commentsSlidingPanel; }
	public AlarmsSidebar getAlarmsSlidingPanel() { return alarmsSlidingPanel; }
	public SupportSidebar getSupportSlidingPanel() { return supportSlidingPanel; }
	public Button getCommentsSidebarButton() { return commentsSidebarButton; }
	public Button getAlarmsSidebarButton() { return alarmsSidebarButton; }
	public ToggleButton getToggleButtonAlarmsLog() { return toggleButtonAlarmsLog; }
	public Label getUnacknowledgedTriggeredAlarmsTag() { return unacknowledgedTriggeredAlarmsTag; }
	public TitledPane getReferencePanel() { return referencePanel; }
	public Pane getReferenceContentPanel() { return referenceContentPanel; }
	public TitledPane getCommentsPanel() { return commentsPanel; }
	public VBox getUpcomingCommentsPanel() { return upcomingCommentsPanel; }
	public Button getCommentConfigurationButton() { return commentConfigurationButton; }
	public Pane getSourceStatusPanel() { return sourceStatusPanel; }
	public Pane getTimerPanel() { return timerPanel; }
	public TimerLabel getTimerLabel() { return timerLabel; }
	public TimerLabel getSecondaryTimerLabel() { return secondaryTimerLabel; }
	public PercentageLabel getPercentageLabel() { return percentageLabel; }
	public TimerLabel getBetweenBatchTimerLabel() { return betweenBatchTimerLabel; }
	public TextFlow getStatusLabel() { return statusLabel; }
	public Pane getSwitchProfilePanel() { return switchProfilePanel; }
	public Label getProfileLabel() { return profileLabel; }
	public Button getSwitchProfileButton() { return switchProfileButton; }
	public ToggleSwitch getReplaySwitch() { return replaySwitch; }
	public ControlToggleBar getControlToggleBar() { return controlToggleBar; }
	public ControlSlider getGasControl() { return gasControl; }
	public ControlSlider getAirflowControl() { return airflowControl; }
	public ControlSlider getSpeedControl() { return speedControl; }
	public BetweenBatchPanel getBetweenBatchPanel() { return betweenBatchPanel; }
	public Node getAutoStartReadyIcon() { return autoStartReadyIcon; }
}
