/*
 * Mirrors the alarm service's alarms and the triggered alarms into JavaFX observable lists for the
 * alarms sidebar, and drives toast, visual and sound feedback for triggered alarms.
 * initializeAlarmSystem runs first: it loads alarms from local storage or, failing that, from the
 * server, imports them into the service, then registers the controller as listener so later
 * service changes arrive through alarmsChanged and alarmTriggered. initSidebar binds the sidebar's
 * lists, footer and buttons to those same lists. Each triggered alarm is wrapped in a
 * TriggeredAlarmHolder, which updates the unacknowledged count and the visual-engagement state it
 * shares with the controller.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent;
import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.AlarmServiceImpl;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.ReverseList;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The alarm controller. The controller manages the alarm list and the triggered alarms list and the connection with
 * the {@link AlarmService}.
 */
public class AlarmController implements AlarmsChangeListener, TriggeredAlarmListener {
    /**
     * Footer pattern in triggered-alarms mode; #0 prints the count as a plain integer, e.g. a
     * count of 3 gives "3 triggered alerts".
     */
    private static final String LOG_MESSAGE_FORMAT = "{0,number,#0} triggered alerts";
    /**
     * Footer pattern in manage mode, enabled count first and total second, e.g. 2 enabled out of 5
     * gives "2 of 5 active alerts".
     */
    private static final String MANAGE_MESSAGE_FORMAT = "{0,number,#0} of {1,number,#0} active alerts";
    /**
     * Ten seconds; used both as the toast's hide delay and as the length of each holder's progress
     * animation, so both run for the same span.
     */
    private static final Duration VISUAL_NOTIFICATION_DURATION = Duration.millis(10000);
    private static final Log LOG = LogFactory.getLog(AlarmController.class);

    /**
     * Controller-side copy of the service's alarms, kept in step by alarmsChanged and
     * synchronizeAlarms; the add button also appends placeholder alarms here that the service does
     * not yet hold.
     */
    private final ObservableList<Alarm> alarms = FXCollections.observableArrayList();
    /**
     * Triggered alarms in arrival order; the sidebar shows them through a ReverseList wrapper.
     */
    private final ObservableList<TriggeredAlarmHolder> triggeredAlarms = FXCollections.observableArrayList();
    /**
     * Each holder adds one when created; one is taken away when a holder is dismissed or an
     * undismissed holder is cleared, and clearTriggeredAlarms resets it to zero.
     */
    private final IntegerProperty unacknowledgedTriggeredAlarms = new SimpleIntegerProperty(0);

    /**
     * Set true when a visual-feedback holder starts and back to false only when the last running
     * one finishes.
     */
    private final BooleanProperty viasualAlarmEngaged = new SimpleBooleanProperty(false);
    /**
     * Number of holders whose visual feedback has started but not finished; when doFinish brings
     * it to zero the engaged flag is cleared.
     */
    private final AtomicInteger visualTriggeringAlarmsCount = new AtomicInteger(0);
    /**
     * Checked together with toastNotificationEnabled; while true, alarmTriggered still records the
     * alarm but shows no toast.
     */
    private final BooleanProperty toastNotificationSuspended = new SimpleBooleanProperty(false);

    private final AlarmService alarmService = new AlarmServiceImpl();

    /**
     * Volatile because alarmTriggered reads it without taking the lock that the synchronized
     * accessors use.
     */
    private volatile boolean toastNotificationEnabled = true;
    /**
     * Action attached to each toast; holds null until setToastNotificationAction is called.
     */
    private AtomicReference<Action> toastNotificationAction = new AtomicReference<>();

    /**
     * Returns a new list of the same size and order in which each measure-based alarm whose saved
     * unit differs from the preferred unit is rebuilt with its target converted; every other entry
     * is the same object. For example, given an event alarm, a measure alarm already in the
     * preferred unit and one in another unit, only the third entry is replaced.
     */
    private static List<Alarm> convertAlarmsUnit(List<Alarm> alarms, Preferences preferences) {
        List<Alarm> convertedAlarms = new ArrayList<>(alarms.size());
        for (Alarm alarm : alarms) {
            if (alarm.getType() == AlarmType.MEASURE_BASED) {
                Unit savedUnit = alarm.getTargetMeasure().getUnit();
                Unit userUnit = preferences.getUnit(savedUnit);
                // Identity comparison: when the preference maps the saved unit to itself, the
                // alarm is reused unchanged.
                if (userUnit == savedUnit) {
                    convertedAlarms.add(alarm);
                } else {
                    convertedAlarms.add(Alarm.alarmBuilder(alarm, true)
                            .withTargetMeasure(alarm.getTargetMeasure().toUnit(userUnit)).build());
                }
            } else {
                convertedAlarms.add(alarm);
            }
        }
        return convertedAlarms;
    }

    /**
     * Gives the caller three distinct outcomes: a failure to reach the server becomes an
     * IllegalStateException, no stored JSON gives null, and JSON that cannot be parsed is logged
     * and also gives null.
     */
    private static List<Alarm> loadAlarmsFromServer(CsarConnection connection) {
        List<Alarm> alarms = null;
        String json = null;
        try {
            json = connection.loadAlarmsPreferences();
        } catch (Exception ex) {
            LOG.error("Error loading alarms from server", ex);
            // Rethrown as unchecked so initializeAlarmSystem can tell an unreachable server from
            // one with no alarms and skip creating defaults.
            throw new IllegalStateException("Error loading alarms from server", ex);
        }
        if (json != null) {
            JsonReader jsonReader = new JsonReader();
            try {
                alarms = jsonReader.readAlarms(new StringReader(json));
                LOG.info("Alarms loaded from server");
            } catch (Exception ex) {
                // A parse error is not rethrown, so alarms stays null and the caller treats it
                // like no alarms on the server.
                LOG.error("Error reading alarms from server", ex);
            }
        } else {
            LOG.info("No alarms found on server");
        }
        return alarms;
    }

    /**
     * Called to notify about changes in the alarms of the underlying {@link AlarmService}.
     * It synchronizes the changes in the controller's observable list.
     *
     * @param event the event with the notified changes.
     */
    @Override
    public void alarmsChanged(AlarmsChangeEvent event) {
        // Indexes in the event are positions in the service's list, which this list mirrors, so
        // each change is applied at the same position.
        Platform.runLater(() -> { // the observable list is updated on the FX thread
            List<Alarm> changedAlarms = event.getChangedAlarms();
            List<Integer> changedAlarmsIndexes = event.getChangedAlarmsIndexes();
            switch (event.getChangeType()) {
                case ADD:
                    // Insertions follow the event's order, so with ascending indexes each element
                    // lands at its final position, e.g. inserting x at 1 and y at 3 into [a,b,c]
                    // gives [a,x,b,y,c].
                    for (int i = 0; i < changedAlarms.size(); i++) {
                        alarms.add(changedAlarmsIndexes.get(i), changedAlarms.get(i));
                    }
                    break;
                case REMOVE:
                    // Removal runs from the last entry back, so with ascending indexes the
                    // positions still to be used are not shifted; removing 1 and then 3 front to
                    // back would delete the wrong element.
                    for (int i = changedAlarms.size() - 1; i >= 0; i--) {
                        // intValue() selects remove(int) by position; passing the Integer itself
                        // would call remove(Object) instead.
                        alarms.remove(changedAlarmsIndexes.get(i).intValue());
                    }
                    break;
                default:
                    // Any other change type empties the list without repopulating it here.
                    alarms.clear();
                    break;
            }
        });
    }

    /**
     * Called by the {@link AlarmService} when an alarm is triggered.<br>
     * The controller manages visual and sound feedback of triggered alarms.
     *
     * @param triggeredAlarmEvent the triggered alarm event.
     */
    @Override
    public void alarmTriggered(TriggeredAlarmEvent triggeredAlarmEvent) {
        // The holder constructor raises the unacknowledged count and, for visual-feedback alarms,
        // starts the progress animation.
        TriggeredAlarmHolder holder = new TriggeredAlarmHolder(triggeredAlarmEvent);
        triggeredAlarms.add(holder);
        // The alarm is recorded either way; only the toast depends on the enabled and suspended
        // flags.
        if (toastNotificationEnabled && !isToastNotificationSuspended()) {
            // Closing the toast ends this holder's visual feedback early, which also stops its
            // sound if that sound is still playing.
            ToastNotification.create().title(Messages.m_("Alert \"{0}\" triggered", triggeredAlarmEvent.getAlarm()
                    .toString())).action(toastNotificationAction.get()).closeAction(
                    new ActionBuilder(event -> holder.clearVisualFeedback()).build()).hideAfter(
                    VISUAL_NOTIFICATION_DURATION).showInfo();
        }
    }

    /**
     * Initializes the alarm controller: sets up the alarm service and the related connections.
     *
     * @param preferences the application preferences.
     */
    public void initializeAlarmSystem(Preferences preferences, SyncService syncService, CsarConnection connection) {
        StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);

        SoundManager soundManager = SoundManager.get();
        soundManager.setRepetitions(preferences.getAlarmsSoundRepetitions());
        soundManager.setVolume(preferences.getAlarmsSoundVolume());

        // Whenever the service reports it became dirty, the alarms are saved locally and then
        // uploaded; the upload still runs when the local save failed.
        alarmService.addPropertyChangeListener("dirty", (e) -> {
            boolean saveNeeded = (boolean) e.getNewValue();
            if (saveNeeded) {
                try {
                    storageService.saveAlarms(alarmService.exportTo());
                } catch (IOException ioex) {
                    LOG.error("Unable to write alarms file", ioex);
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, null, Messages.m_("Error saving alarms"), Messages.m_(
                            "The alarms file could not be written."));
                }
                syncService.uploadAlarms();
            }
        });

        // Dirty notification stays off while alarms are loaded and imported, and is turned back on
        // only after the import.
        alarmService.setDirtyNotificationEnabled(false);
        boolean createDefaultAlarms = false;
        boolean serverUnreachable = false;
        // Local storage takes precedence; the server is asked only when storage returns null.
        List<Alarm> alarms = storageService.loadAlarms();
        if (alarms == null) {
            List<Alarm> alarmsOnServer;
            try {
                alarmsOnServer = loadAlarmsFromServer(connection);
            } catch (IllegalStateException ex) {
                alarmsOnServer = null;
                serverUnreachable = true;
            }
            // Defaults are created only when a reachable server had nothing usable and sound
            // alarms on events are enabled; an unreachable server leaves the list empty with no
            // defaults.
            if (alarmsOnServer == null) {
                createDefaultAlarms = !serverUnreachable && preferences.isSoundAlarmOnEventsEnabled();
                // An empty list rather than null, so the isEmpty checks below hold.
                alarms = List.of();
            } else {
                alarms = alarmsOnServer;
            }
        }
        // Units are converted only for alarms being imported, to match the user's current
        // preferences.
        if (!alarms.isEmpty()) {
            List<Alarm> convertedAlarms = convertAlarmsUnit(alarms, preferences);
            alarmService.importFrom(convertedAlarms);
        }
        // The second argument is true only when nothing was imported and the server was reachable.
        alarmService.setDirtyNotificationEnabled(true, alarms.isEmpty() && !serverUnreachable);

        // Defaults are created after dirty notification has been re-enabled.
        if (createDefaultAlarms) {
            LOG.info("Creating default alarms");
            alarmService.createDefaultAlarms();
        }

        // Copying the alarms and registering both listeners under the service's monitor keeps them
        // together with respect to any code that synchronizes on the same object, so a change made
        // there cannot fall between the copy and the registration.
        synchronized (alarmService) {
            synchronizeAlarms();
            alarmService.addAlarmsChangeListener(this);
            alarmService.addTriggeredAlarmListener(this);
        }
        // The service is resumed only when sound alarms on events are enabled; otherwise it is
        // left as it was.
        if (preferences.isSoundAlarmOnEventsEnabled()) {
            alarmService.resume();
        }
    }

    /**
     * Initializes the alarms side bar, linking with the underlying Alarm Service.
     *
     * @param alarmsSidebar the alarms side bar to initialize.
     */
    public void initSidebar(AlarmsSidebar alarmsSidebar) {
        EmptyStateList<Alarm> alarmsEmptyStateList = alarmsSidebar.getAlarmsEmptyStateList();
        // The list view shares the controller's alarms list, so updates applied to that list
        // appear in the sidebar directly.
        alarmsEmptyStateList.setListViewItems(alarms);
        ListView<Alarm> alarmsView = alarmsEmptyStateList.getListView();
        alarmsView.scrollTo(0);
        // On commit, an alarm the service already holds is replaced; otherwise it is a placeholder
        // from the add button, which is dropped from this list and handed to the service with
        // enabled set to true.
        alarmsView.setOnEditCommit(e -> {
            int selectedIndex = alarmsView.getSelectionModel().getSelectedIndex();
            Alarm editedAlarm = e.getNewValue();
            if (alarmService.containsAlarm(editedAlarm)) {
                alarmService.replaceAlarms(editedAlarm);
            } else {
                alarmsView.getItems().remove(e.getIndex());
                alarmService.addAlarms(Alarm.alarmBuilder(editedAlarm, true).withEnabled(true).build());
            }
            // Deferred so the selection, read before the list changed, is restored after updates
            // already queued with runLater, such as those from alarmsChanged.
            Platform.runLater(() -> alarmsView.getSelectionModel().select(selectedIndex));
        });
        // Cancelling the edit of a placeholder that never reached the service removes it from the
        // list, deferred until the cancel handling has finished.
        alarmsView.setOnEditCancel(e -> {
            Alarm selectedAlarm = alarmsView.getSelectionModel().getSelectedItem();
            if (!alarmService.containsAlarm(selectedAlarm)) {
                Platform.runLater(() -> alarmsView.getItems().remove(selectedAlarm));
            }
        });

        ReverseList<TriggeredAlarmHolder> sortedList = new ReverseList<>(triggeredAlarms);
        EmptyStateList<TriggeredAlarmHolder> triggeredAlarmsEmptyStateList = alarmsSidebar
                .getTriggeredAlarmsEmptyStateList();
        triggeredAlarmsEmptyStateList.setListViewItems(sortedList);
        // Hiding the triggered list, or hiding the whole sidebar while that list is visible,
        // dismisses every triggered alarm, which lowers the unacknowledged count.
        triggeredAlarmsEmptyStateList.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                dismissTriggeredAlarms();
            }
        });
        alarmsSidebar.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && triggeredAlarmsEmptyStateList.isVisible()) {
                dismissTriggeredAlarms();
            }
        });

        // Live view of enabled alarms, listed as a dependency of the footer binding so that
        // enabling or disabling an alarm updates the count.
        FilteredList<Alarm> enabledAlarms = alarms.filtered(Alarm::isEnabled);

        // Recomputed whenever the manage selection or any of the three lists changes; manage mode
        // shows enabled of total, otherwise the triggered count.
        alarmsSidebar.getFooterLabel().textProperty().bind(Bindings
                .createStringBinding(() -> alarmsSidebar.isManageSelected() ? Messages
                                .m_(MANAGE_MESSAGE_FORMAT, enabledAlarms.size(), alarms.size()) :
                                Messages.m_(AlarmController.LOG_MESSAGE_FORMAT, triggeredAlarms.size()),
                        alarmsSidebar.manageSelectedProperty(), alarms, enabledAlarms, triggeredAlarms));
        // New alarms start as disabled roasting-phase event alarms added only to this list; they
        // reach the service on edit commit.
        alarmsSidebar.getAddButton().setOnAction((e) -> {
            alarms.add(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "time").withEnabled(false).build());
            // Two nested runLater calls: the first scrolls so the last row's cell exists, and the
            // second starts editing that row in a later runnable.
            Platform.runLater(() -> {
                int lastItemIndex = alarms.size() - 1;
                alarmsView.scrollTo(lastItemIndex);
                Platform.runLater(() -> alarmsView.edit(lastItemIndex));
            });
        });
        alarmsSidebar.setTriggeredAlarmCleaner(this::clearTriggeredAlarm);
        alarmsSidebar.getClearButton().setOnAction(e -> clearTriggeredAlarms());
        // Clear stays disabled while there are no triggered alarms.
        alarmsSidebar.getClearButton().disableProperty().bind(
                Bindings.createBooleanBinding(triggeredAlarms::isEmpty, triggeredAlarms));
        // Removal and replacement from the sidebar go to the service rather than to this list
        // directly.
        alarmsSidebar.setAlarmRemover(alarmsToRemove -> alarmService.removeAlarms(alarmsToRemove));
        alarmsSidebar.setAlarmReplacer(alarmsToReplace -> alarmService.replaceAlarms(alarmsToReplace));
    }

    /**
     * @return the underlying {@link AlarmService}.
     */
    public AlarmService getAlarmService() {
        return alarmService;
    }

    /**
     * @return the alarms of the underlying {@link AlarmService}.
     */
    public ObservableList<Alarm> getAlarms() {
        return alarms;
    }

    /**
     * Retrieves from the underlying {@link AlarmService} the alarms list and update the controller list
     * consequently.
     */
    public void synchronizeAlarms() {
        // Replaces the whole list with the service's current alarms in a single change.
        alarms.setAll(alarmService.getAlarms());
    }

    /**
     * Removes all the pending triggered alarms.
     */
    public void clearTriggeredAlarms() {
        // The count is reset to zero rather than decremented once per holder.
        Platform.runLater(() -> {
            triggeredAlarms.clear();
            unacknowledgedTriggeredAlarms.set(0);
        });
    }

    /**
     * Remove a specific triggered alarm.
     *
     * @param triggeredAlarmHolder the triggered alarm holder representing the alarm to be removed.
     */
    public void clearTriggeredAlarm(TriggeredAlarmHolder triggeredAlarmHolder) {
        // A null holder is ignored.
        if (triggeredAlarmHolder != null) {
            Platform.runLater(() -> {
                triggeredAlarmHolder.clearVisualFeedback();
                triggeredAlarms.remove(triggeredAlarmHolder);
                // Dismissed holders already took one off the count when they were dismissed, so
                // only undismissed ones are subtracted here; e.g. with a count of 2 and one holder
                // dismissed the count is 1, and clearing that dismissed holder leaves it at 1.
                if (!triggeredAlarmHolder.isDismissed()) {
                    unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() - 1);
                }
            });
        }
    }

    /**
     * @return the triggered alarms unmodifiable observable list of the alarm controller.
     */
    public ObservableList<TriggeredAlarmHolder> getTriggeredAlarms() {
        // Returns a read-only view; changes go through the controller's own methods.
        return FXCollections.unmodifiableObservableList(triggeredAlarms);
    }

    /**
     * @return the read-only boolean property that is true when a visual alarm is engaged (triggered).
     */
    public ReadOnlyBooleanProperty viasualAlarmEngagedProperty() {
        return viasualAlarmEngaged;
    }

    /**
     * @return true when a visual alarm is engaged (triggered).
     */
    public boolean isViasualAlarmEngaged() {
        return viasualAlarmEngaged.get();
    }

    /**
     * @return {@code true} when the overlay visual notification is enabled.
     */
    public synchronized boolean isToastNotificationEnabled() {
        return toastNotificationEnabled;
    }

    /**
     * Enable or disable the overlay visual notification.
     *
     * @param toastNotificationEnabled set to true to enable the overlay visual notification.
     */
    public synchronized void setToastNotificationEnabled(boolean toastNotificationEnabled) {
        this.toastNotificationEnabled = toastNotificationEnabled;
    }

    /**
     * Get the boolean property that is true when the toast notification is suspended.
     *
     * @return the boolean property.
     */
    public BooleanProperty toastNotificationSuspendedProperty() {
        return toastNotificationSuspended;
    }

    /**
     * @return {@code true} when the toast notification is suspended.
     */
    public synchronized boolean isToastNotificationSuspended() {
        return toastNotificationSuspended.get();
    }

    /**
     * Resume the toast notifications after a possible suspension.
     */
    public synchronized void resumeToastNotification() {
        toastNotificationSuspended.set(false);
    }

    /**
     * Temporary suspend the toast notification.
     */
    public synchronized void suspendToastNotification() {
        toastNotificationSuspended.set(true);
    }

    /**
     * @return the action of the toast notification or {@code null} if not set.
     */
    public synchronized Action getToastNotificationAction() {
        return toastNotificationAction.get();
    }

    /**
     * Set the action of the toast notification.
     *
     * @param toastNotificationAction the action of the toast notification.
     */
    public synchronized void setToastNotificationAction(Action toastNotificationAction) {
        this.toastNotificationAction.set(toastNotificationAction);
    }

    /**
     * Dismiss the triggered alarms.
     */
    public void dismissTriggeredAlarms() {
        // Only holders not yet dismissed are touched; each lowers the unacknowledged count once
        // through its dismissed property.
        Platform.runLater(() -> triggeredAlarms.stream().filter((tae) -> !tae.isDismissed()).forEach((tah) -> {
            tah.dismiss();
        }));
    }


    /**
     * @return the unacknowledged triggered alarms.
     */
    public IntegerProperty unacknowledgedTriggeredAlarmsProperty() {
        return unacknowledgedTriggeredAlarms;
    }

    /**
     * @return the unacknowledged triggered alarms.
     */
    public int getUnacknowledgedTriggeredAlarms() {
        return unacknowledgedTriggeredAlarms.get();
    }

    /**
     * Wraps one triggered alarm event with its dismissed flag and a progress value that runs from
     * 1 to 0 over the notification duration; as an inner class it updates the controller's
     * counters and visual flag directly.
     */
    public class TriggeredAlarmHolder {
        private final TriggeredAlarmEvent triggeredAlarmEvent;
        /**
         * invalidated runs only when the value actually changes, and dismiss only ever moves it
         * from false to true, so each holder lowers the count at most once.
         */
        private final BooleanProperty dismissed = new SimpleBooleanProperty(false) {

            @Override
            protected void invalidated() {
                unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() - 1);
            }
        };
        private final DoubleProperty progress = new SimpleDoubleProperty();
        /**
         * Stays null for alarms without visual feedback, which makes clearVisualFeedback do
         * nothing for them.
         */
        private Timeline timeline = null;

        public TriggeredAlarmHolder(TriggeredAlarmEvent triggeredAlarmEvent) {
            this.triggeredAlarmEvent = triggeredAlarmEvent;
            // Only visual-feedback alarms count toward the engaged flag and get a progress
            // animation.
            if (triggeredAlarmEvent.getAlarm().isVisualFeedback()) {
                visualTriggeringAlarmsCount.incrementAndGet();
                viasualAlarmEngaged.set(true);
                timeline = createProgressTimeline();
                // Normal completion calls doFinish; an early stop goes through clearVisualFeedback
                // instead, because stop does not fire onFinished.
                timeline.setOnFinished((e) -> doFinish());
                timeline.play();
            }
            unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() + 1);
        }

        /**
         * Animates progress linearly from 1 at the start to 0 after ten seconds, e.g. 0.5 after
         * five seconds.
         */
        private Timeline createProgressTimeline() {
            KeyValue progressBegin = new KeyValue(progress, 1);
            KeyValue progressEnd = new KeyValue(progress, 0);
            KeyFrame kfBegin = new KeyFrame(Duration.ZERO, progressBegin);
            KeyFrame kfEnd = new KeyFrame(VISUAL_NOTIFICATION_DURATION, progressEnd);
            return new Timeline(kfBegin, kfEnd);
        }

        public void clearVisualFeedback() {
            // Only a running animation is stopped and finished, so a holder whose animation
            // already ended does not lower the visual count a second time.
            if (timeline != null && (timeline.getStatus() == Animation.Status.RUNNING)) {
                timeline.stop();
                doFinish();
            }
        }

        private void doFinish() {
            progress.set(0);
            // The engaged flag is cleared only when the last running visual alarm finishes.
            if (visualTriggeringAlarmsCount.decrementAndGet() == 0) {
                viasualAlarmEngaged.set(false);
            }
            // Sound is stopped only if the sound manager is playing this event's identifier, so
            // finishing one alarm does not cut off another alarm's sound.
            if (SoundManager.get().isPlaying(triggeredAlarmEvent.getIdentifier())) {
                SoundManager.get().stop();
            }
        }

        public Alarm getAlarm() {
            return triggeredAlarmEvent.getAlarm();
        }

        public String getIdentifier() {
            return triggeredAlarmEvent.getIdentifier();
        }

        public TriggeredAlarmEvent getTriggeredAlarmEvent() {
            return triggeredAlarmEvent;
        }

        public ReadOnlyBooleanProperty dismissedProperty() {
            return dismissed;
        }

        public boolean isDismissed() {
            return dismissed.get();
        }

        public void dismiss() {
            dismissed.set(true);
        }

        public ReadOnlyDoubleProperty progressProperty() {
            return progress;
        }

        public double getProgress() {
            return progress.get();
        }
    }
}
