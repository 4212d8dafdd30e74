/*
 * Lets the user pick a machine and configure its measurement channels in a list that can be
 * reordered by dragging. The constructor collects the measurement source factory services and
 * keeps the parameter sets of those that have any. Choosing a different machine in the combo box
 * loads that machine's preferences over the connection on a single background thread. The result
 * is then merged on the FX thread with the machine's channel names into the observable channel
 * list that the list view shows. Each cell hosts a channel configuration panel, binds its offset
 * unit, and writes drag-and-drop reorders back as a name order. Channel changes reported through
 * the listener recompute the flick prediction and auto start flags in the shared preferences
 * window context.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.DragAndDropPlaceholder;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.util.MachineListCell;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.ChannelComparator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;

public class ConfigurationPreferencesPage extends GridPane implements Initializable, ChannelConfigurationListener {

	/**
	 * Marks a drag as a channel drag; the clipboard only carries the item's hash code, while the
	 * dragged channel itself travels in draggedChannel.
	 */
	private static final DataFormat DATA_FORMAT = new DataFormat(ChannelListCell.class.getSimpleName());

	private final Log log = LogFactory.getLog(ConfigurationPreferencesPage.class);

	@FXML
	private ComboBox<Machine> machineComboBox;

	@FXML
	private CheckBox timeLapseCheckBox;

	@FXML
	private ListView<Channel> channelView;

	/**
	 * A single worker thread, so preference loads run one at a time in the order they were
	 * submitted.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("PreferencesSync"));	

	/**
	 * When false, cells leave DemoSourceFactory instances out of the factories a channel can
	 * select.
	 */
	private final BooleanProperty showDemoOptions = new SimpleBooleanProperty();

	/**
	 * Keeps the order in which the service lookup returned the factories and drops entries that
	 * are equal to one already added.
	 */
	private final Collection<MeasurementSourceFactory> sourceFactories = new LinkedHashSet<>();

	/**
	 * Channel names in the order the user last dropped them; given to ChannelComparator when
	 * preferences are merged, and null until something sets it.
	 */
	private String[] channelOrder;

	private final ObservableList<Channel> channels = FXCollections.observableArrayList();

	private CsarConnection connection;

	/**
	 * Parameter sets keyed by factory class; seeded in the constructor with each factory's
	 * non-empty defaults and replaced with preference-merged sets in applyPreferences.
	 */
	private final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = new HashMap<>();

	private final BorderPane dragOverWrapper = new BorderPane();
	private final DragAndDropPlaceholder dragOverPlaceholder = new DragAndDropPlaceholder();

	/**
	 * Id of the machine whose preferences were last requested, used to skip a reload when the same
	 * machine is chosen again.
	 */
	private Long _machineId;

	/**
	 * Held at page level because the drag starts in one cell and is dropped on another; it is
	 * cleared only when a drag ends with MOVE.
	 */
	private Channel draggedChannel;

	public ConfigurationPreferencesPage() {
		// Factories whose parameter set is empty are still offered as sources but get no map
		// entry, so getDeviceParameters(Class) returns an empty set for them.
		for (MeasurementSourceFactory sourceFactory : RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class)) {
			Set<SourceParameter> parameters = sourceFactory.getParameters();
			if (!parameters.isEmpty()) {
				deviceParameters.put(sourceFactory.getClass(), parameters);
			}

			sourceFactories.add(sourceFactory);
		}
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		Callback<ListView<Machine>, ListCell<Machine>> machineCellFactory = listView -> new MachineListCell();
		// The button cell is not part of a list, so the shared factory is called with a null list
		// view.
		machineComboBox.setButtonCell(machineCellFactory.call(null));
		machineComboBox.setCellFactory(machineCellFactory);
		channelView.setCellFactory(listView -> new ChannelListCell());

		// The view shows the page's own list, so setAll, clear and drop reorders appear without
		// copying.
		channelView.setItems(getObservableChannels());
	}
	public Machine getMachine() {
		return machineComboBox.getSelectionModel().getSelectedItem();
	}

	public void setMachine(Machine machine) {
		machineComboBox.getSelectionModel().select(machine);
	}

	public void setMachines(Collection<Machine> machines) {
		// The action handler is removed while the items are replaced and attached again
		// afterwards, so any action event fired during the swap does not reach switchMachine.
		machineComboBox.setOnAction(null);
		machineComboBox.setItems(FXCollections.observableArrayList(machines));
		machineComboBox.setOnAction(e -> switchMachine(machineComboBox.getValue()));
	}

	public boolean getTimeLapseEnabled() {
		return timeLapseCheckBox.isSelected();
	}

	public void setTimeLapseEnabled(boolean timeLapseEnabled) {
		timeLapseCheckBox.setSelected(timeLapseEnabled);
	}

	public BooleanProperty showDemoOptionsProperty() {
		return showDemoOptions;
	}

	public boolean getShowDemoOptions() {
		return showDemoOptions.get();
	}

	public void setShowDemoOptions(boolean showDemoOptions) {
		this.showDemoOptions.set(showDemoOptions);
	}

	public Collection<Channel> getChannels() {
		// Returns a new set in list order, so adding to or removing from it leaves the page list
		// unchanged, but it holds the same Channel objects, so edits to them are visible in the
		// list.
		return new LinkedHashSet<>(channels);
	}

	public void setChannels(Collection<Channel> channels) {
		this.channels.setAll(channels);
	}

	public ObservableList<Channel> getObservableChannels() {
		return channels;
	}

	public String[] getChannelOrder() {
		return channelOrder;
	}

	public void setChannelOrder(String[] channelOrder) {
		this.channelOrder = channelOrder;
	}

	public Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> getDeviceParameters() {
		// A read-only view that still reflects later puts from applyPreferences or
		// setDeviceParameters.
		return Collections.unmodifiableMap(deviceParameters);
	}

	public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		if (deviceParameters.containsKey(sourceFactoryClass)) {
			return deviceParameters.get(sourceFactoryClass);
		}
		return Collections.emptySet();
	}

	public void setDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactory, Set<SourceParameter> parameters) {
		deviceParameters.put(sourceFactory, parameters);
	}

	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public Collection<MeasurementSourceFactory> getSourceFactories() {
		return Collections.unmodifiableCollection(sourceFactories); 
	}

	public boolean checkGasEnabled() {
		// True only when an active channel named exactly "gas" has a source factory assigned.
		for (Channel channel : channels) {
			if (channel.isActive() && "gas".equals(channel.getName()) && channel.getSourceFactory() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run on the FX thread. For each channel name of the machine it takes a clone of the
	 * first preference channel with that name, or else builds a default channel, then sorts the
	 * result by channelOrder. A null machine or channel list empties the list.
	 */
	public void applyPreferences(Machine selectedMachine, Preferences preferences) {
		assert Platform.isFxApplicationThread();

		if (selectedMachine != null && selectedMachine.getChannels() != null) {
			int c = 0;
			int index = 0;
			List<Channel> mergedChannels = new LinkedList<>();
			for (String channelName : selectedMachine.getChannels()) {
				// The Optional chain treats null preferences, such as a load that found no data,
				// as having no stored channels, so every name falls through to a default channel.
				Channel channel =  Optional.ofNullable(preferences).map(Preferences::getChannels).map(Collection::stream).orElse(Stream.empty()).filter(cc -> channelName.equals(cc.getName())).findFirst().orElse(null);

				if (channel == null) {
					channel = new Channel(channelName);
					// New channels are numbered one past the previous channel's index. For
					// example, if a stored "a" has index 4 and "b" is missing, "b" gets 5 and the
					// next new channel gets 6.
					channel.setIndex(index++);
					if ("beanTemperature".equals(channelName)) {
						channel.setRorEnabled(true);
					} else if (channelName.matches(".+[cC]ontrol")) {
						channel.setVisibility(EnumSet.of(Channel.Visibility.CHART));
					}
					// c counts every machine channel, stored or not, so the third name gets
					// Defaults.COLORS[2] if it is new and the array has at least three entries;
					// otherwise no color is set.
					if (c < Defaults.COLORS.length){
						channel.setColor(Defaults.COLORS[c]);
					}
				} else {
					index = channel.getIndex() + 1;
					// The clone keeps edits made on this page out of the loaded preferences
					// object.
					channel = channel.clone();
				}
				mergedChannels.add(channel);

				if (channel.getSourceFactory() != null) {
					MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
					// Replaces this factory's entry with its parameters merged with the loaded
					// preferences, which later feeds the auto start check.
					setDeviceParameters(channel.getSourceFactory(), preferences.merge(sourceFactory));
				}

				c++;
			}
			// Sorting after the merge lets the user's drag order override the machine's own
			// channel order.
			Collections.sort(mergedChannels, new ChannelComparator(channelOrder));
			channels.setAll(mergedChannels);
		} else {
			channels.clear();
		}

		// Flags are recomputed after every rebuild, including when the list was cleared.
		PreferencesWindowController.Context.get().setFlickPredictionPossible(checkGasEnabled());
		checkAutoStartPossible();
	}


	@Override
	public void settingsChanged(Channel channel) {
		// Works on the page registered in the window context, not necessarily this instance.
		PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
		ConfigurationPreferencesPage configurationPage = context.getPage(ConfigurationPreferencesPage.class);
		context.setFlickPredictionPossible(configurationPage.checkGasEnabled());

		// The changed name is used as a regex, so "beanTemperature" finds
		// "beanTemperatureControl", and that channel takes the same color; refresh redraws the
		// cells because only a property of the shared Channel object changed.
		if(!channel.getName().matches(".+[cC]ontrol")) {
			configurationPage
					.getChannels()
					.stream()
					.filter(c -> c.getName().matches(channel.getName() + "Control"))
					.findFirst()
					.ifPresent(c -> {
						c.setColor(channel.getColor());
						channelView.refresh();
					});
		}

		checkAutoStartPossible();
	}

	/**
	 * Publishes the factory of the first qualifying channel in list order, or null when there is
	 * none.
	 */
	public void checkAutoStartPossible() {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = findAutoStartSourceFactories();
		PreferencesWindowController.Context.get().setAutoStartSourceFactory(autoStartSourceFactories.isEmpty() ? null : autoStartSourceFactories.get(0));
	}

	/**
	 * Collects one entry per qualifying channel, so the same factory class may appear more than
	 * once. Active channels whose factory has no parameter entry are skipped.
	 */
	public List<Class<? extends MeasurementSourceFactory>> findAutoStartSourceFactories() {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
		for (Channel channel : channels) {
			if (channel.isActive() && channel.getSourceFactory() != null) {
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
				Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
				if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
					autoStartSourceFactories.add(channel.getSourceFactory());
				}
			}
		}
		return autoStartSourceFactories;
	}

	private void switchMachine(Machine selectedMachine) {
		if (selectedMachine != null) {
			// The id is recorded right after the load is submitted, not after it finishes, so
			// choosing the same machine again during the load starts no second load. Machines
			// without a channel list are ignored and leave the id unchanged.
			if (selectedMachine.getChannels() != null && !selectedMachine.getId().equals(_machineId)) {
				loadPreferences(selectedMachine, this::applyPreferences);
				_machineId = selectedMachine.getId();
			}
		} else {
			// Clearing the selection forgets the id, so choosing that same machine again reloads
			// it.
			_machineId = null;
		}
	}

	/**
	 * call() runs on syncExecutor and needs the connection from setConnection. The result is
	 * handed to the consumer on the FX thread. A failed or cancelled load hands over an empty
	 * Preferences instead, so the list is still rebuilt.
	 */
	private void loadPreferences(Machine selectedMachine, BiConsumer<Machine, Preferences> consumer) {
		log.info("Loading preferences for machine " + selectedMachine.getId());
		// Casts the scene's window to Stage, so the page must be shown in a Stage before a machine
		// is switched.
		ProgressTask<Preferences> syncTask = new ProgressTask<Preferences>((Stage)getScene().getWindow(), Messages.m_("Loading machine preferences ...")) {
			@Override
			protected Preferences call() throws Exception {
				String json = connection.loadPreferences(selectedMachine.getId());
				if (json != null) {
					log.info("Preferences loaded for machine " + selectedMachine.getId());
					JsonReader jsonReader = new JsonReader();
					return jsonReader.readPreferences(new StringReader(json));
				} else {
					log.info("No preferences found for machine " + selectedMachine.getId());
					return null;
				}
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a failure or cancellation, which routes the consumer to the
					// catch branch; the consumer itself is queued with Platform.runLater because
					// done() runs off the FX thread.
					Preferences preferences = get();
					Platform.runLater(() -> {
						consumer.accept(selectedMachine, preferences);
					});
				}
				catch (Exception ex) {
					log.error("Error loading preferences", ex);
					Platform.runLater(() -> {
						consumer.accept(selectedMachine, new Preferences());
					});
				}
				super.done();
			}

			@Override
			protected void succeeded() {
				log.info("Preferences loaded");
			}

			@Override
			protected void cancelled() {
				log.info("Preferences loading cancelled");
			}

			@Override
			protected void failed() {
				// The message alone is logged at info; the full stack trace is logged only when
				// info is off and debug is on.
				if (log.isInfoEnabled()) {
					log.info("Error loading preferences: " + getException().getMessage());
				}
				else if (log.isDebugEnabled()) {
					log.debug("Error loading preferences", getException());
				}
			}
		};

		syncExecutor.execute(syncTask);
	}

	private final class ChannelListCell extends ListCell<Channel> {
		/**
		 * One panel per cell, reused for every item the cell shows and re-initialised in
		 * updateItem.
		 */
		private final ChannelConfigurationPanel channelPanel = new ChannelConfigurationPanel(ConfigurationPreferencesPage.this);

		private ChannelListCell() {
			getStylesheets().add(JavaFxController.STYLE_SHEET);
			channelPanel.getDragRegion().setOnDragDetected((e) -> {
				ClipboardContent content = new ClipboardContent();
				content.put(DATA_FORMAT, getItem().hashCode());

				SnapshotParameters params = new SnapshotParameters();
				// The snapshot is taken at the panel's current size and used as the drag image,
				// with offsets derived from that image's width and height.
				WritableImage dragImage = new WritableImage((int) channelPanel.getWidth(), (int) channelPanel.getHeight());
				WritableImage snapshot = channelPanel.snapshot(params, dragImage);
				Dragboard dragBoard = channelPanel.startDragAndDrop(TransferMode.MOVE);

				dragBoard.setContent(content);
				dragBoard.setDragView(snapshot, snapshot.getWidth() / 2, -snapshot.getHeight() / 2);
				draggedChannel = getItem();
				channelPanel.getStyleClass().add("channel-configuration-panel--dragged");
				e.consume();
			});

			channelPanel.setOnDragOver((e) -> {
				// Accepts MOVE for channel drags over a filled cell and wraps the panel with a
				// placeholder below it; the graphic check avoids rebuilding the wrapper on every
				// drag-over event.
				if (e.getGestureSource() != this && e.getDragboard().hasContent(DATA_FORMAT) && getItem() != null) {
					e.acceptTransferModes(TransferMode.MOVE);

					if (getGraphic() != dragOverWrapper) {
						dragOverWrapper.setBottom(dragOverPlaceholder);
						dragOverWrapper.setCenter(channelPanel);
						setGraphic(dragOverWrapper);
					}
				}
				e.consume();
			});

			channelPanel.setOnDragEntered((e) -> {
				if (getItem() != draggedChannel) {
					this.getStyleClass().add("channel-configuration-panel--dragover");
				}
				e.consume();
			});

			channelPanel.setOnDragExited((e) -> {
				// Leaving the cell unwraps the shared wrapper and puts the bare panel back as the
				// graphic.
				dragOverWrapper.setTop(null);
				dragOverWrapper.setBottom(null);
				dragOverWrapper.setCenter(null);
				setGraphic(channelPanel);
				this.getStyleClass().remove("channel-configuration-panel--dragover");
				e.consume();
			});

			// Dropping on the lower half inserts after the target. For example, with [A,B,C,D],
			// dropping A on the lower half of C gives newIndex 3; after A is removed it is
			// inserted at 2, giving [B,C,A,D]. Dropping D on the upper half of B removes D and
			// inserts it at 1, giving [A,D,B,C].
			channelPanel.setOnDragDropped((e) -> {
				if (getItem() == null) return;
				boolean success = false;
				Dragboard dragBoard = e.getDragboard();
				if (dragBoard.hasContent(DATA_FORMAT)) {
					ConfigurationPreferencesPage configurationPage = PreferencesWindowController.Context.get().getPage(ConfigurationPreferencesPage.class);
					ObservableList<Channel> channels = configurationPage.getObservableChannels();
					int oldIndex = channels.indexOf(draggedChannel);
					int newIndex =  channels.indexOf(getItem());
					if (e.getY() > channelPanel.getHeight() / 2){
						newIndex++;
					}
					channels.remove(draggedChannel);
					// removing the dragged channel shifts later positions down by one
					if (newIndex > oldIndex)
						channels.add(newIndex - 1,  draggedChannel);
					else
						channels.add(newIndex,  draggedChannel);

					// Saves the new order as names so that a later applyPreferences sorts the
					// channels the same way.
					configurationPage.setChannelOrder(channels.stream().map(Channel::getName).collect(Collectors.toList()).toArray(new String[] {}));

					success = true;
				}

				e.setDropCompleted(success);
				e.consume();
			});

			channelPanel.setOnDragDone((e) -> {
				channelPanel.getStyleClass().remove("channel-configuration-panel--dragged");
				// draggedChannel is reset only for a completed MOVE, so after any other outcome it
				// still refers to the last dragged channel.
				if (e.getTransferMode() == TransferMode.MOVE) {
					Dragboard dragBoard = e.getDragboard();
					dragBoard.clear();
					draggedChannel = null;
				}
				e.consume();
			});

			Platform.runLater(channelPanel::layout);
		}

		@Override
		protected void updateItem(Channel item, boolean empty) {
			super.updateItem(item, empty);

			setPadding(new Insets(0));
			if (!empty && item != null) {
				UnitsPreferencesPage unitsPage = PreferencesWindowController.Context.get().getPage(UnitsPreferencesPage.class);
				ConfigurationPreferencesPage configurationPage = PreferencesWindowController.Context.get().getPage(ConfigurationPreferencesPage.class);
				Collection<MeasurementSourceFactory> selectableSourceFactories = configurationPage.getSourceFactories()
						.stream()
						.filter(sf -> (PreferencesWindowController.Context.get().getPage(ConfigurationPreferencesPage.class).getShowDemoOptions() || !(sf instanceof DemoSourceFactory)) && sf.getUnit(item.getName()) != null)
						.collect(Collectors.toList()
								);

				if (containsUnit(item, selectableSourceFactories, unitsPage.getTemperatureUnitToggleGroup())) {
					channelPanel.offsetUnitProperty().bind(PreferencesWindowController.Context.get().temperatureUnitProperty());
				} else if (containsUnit(item, selectableSourceFactories, unitsPage.getPressureUnitToggleGroup())) {
					channelPanel.offsetUnitProperty().bind(PreferencesWindowController.Context.get().pressureUnitProperty());
				} else if (containsUnit(item, selectableSourceFactories, unitsPage.getWeightUnitToggleGroup())) {
					channelPanel.offsetUnitProperty().bind(PreferencesWindowController.Context.get().weightUnitProperty());
				} else {
					selectableSourceFactories.stream()
					.map(sf -> sf.getUnit(item.getName()))
					.filter(u -> Objects.nonNull(u))
					.findFirst()
					.ifPresent(u -> channelPanel.offsetUnitProperty().bind(new SimpleObjectProperty<Unit>(u)));
				}

				channelPanel.init(item, selectableSourceFactories, configurationPage.getDeviceParameters());
				setGraphic(channelPanel);
			} else {
				channelPanel.offsetUnitProperty().unbind();
				channelPanel.reset();

				setGraphic(null);
			}

			setText(null);
		}

		/**
		 * Checks only the first factory that reports a unit for the channel, and matches its
		 * name() against the user data of the group's toggles.
		 */
		private boolean containsUnit(Channel channel, Collection<? extends MeasurementSourceFactory> sourceFactories, ToggleGroup group) {
			Optional<Unit> optionalUnit = sourceFactories.stream()
					.map(sf -> sf.getUnit(channel.getName()))
					.filter(u -> Objects.nonNull(u))
					.findFirst();
			return optionalUnit.isPresent() ? group.getToggles().stream()
					.map(t -> t.getUserData())
					.anyMatch(ud -> Objects.equals(ud, optionalUnit.get().name())): false;
		}

	}

}
