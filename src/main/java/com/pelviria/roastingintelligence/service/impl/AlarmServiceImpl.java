package com.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent;
import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent.ChangeType;
import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.service.AlarmService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.lang3.event.EventListenerSupport;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class AlarmServiceImpl implements AlarmService {

   /** List of alarms */
   private final List<Alarm> alarms = new ArrayList<>();

   /** Set of computed measured-based alarm's holders */
   private final Set<MeasureBasedAlarmHolder> measureBasedAlarmsSet = new HashSet<>();

   /** Queue of computed event-based alarm's holders */
   private final Queue<EventBasedAlarmHolder> eventBasedAlarmsQueue = new LinkedList<>();

   /** Alarms change listeners */
   private final EventListenerSupport<AlarmsChangeListener> alarmsChangeListeners = EventListenerSupport.create(AlarmsChangeListener.class);

   /** Triggered alarm listeners */
   private final EventListenerSupport<TriggeredAlarmListener> triggeredAlarmListeners = EventListenerSupport.create(TriggeredAlarmListener.class);

   /** Property changed listeners */
   private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

   /** Current trigger phase */
   private volatile AlarmTriggeringPhase currentTriggeringPhase = null;

   /** Listener for event based alarm triggering. */
   private final CurveModelListener eventBasedListener = new CurveModelListener() {

      @Override
      public void notifyCurveChanged(CurveModel source) {
         // do nothing
      }

      @Override
      public void notifyCurveChanged(CurveModel source, long time) {
         // This locks the service so a refresh cannot rebuild the queue while it is being drained.
         synchronized (AlarmServiceImpl.this) {
            if (!eventBasedAlarmsQueue.isEmpty()) {
               EventBasedAlarmHolder h = eventBasedAlarmsQueue.peek();
               // The queue is sorted by trigger time, so draining stops at the first holder still
               // in the future. Polled holders fire once and come back only when the queue is
               // rebuilt. For example, a queue of 30000, 45000 and 90000 at time 50000 fires the
               // first two.
               while (h != null && h.getTriggerTime() <= time) {
                  triggerAlarm(eventBasedAlarmsQueue.poll().getAlarm(), time, currentTriggeringPhase); // NOSONAR
                  h = eventBasedAlarmsQueue.peek();
               }
            }
         }
      }
   };

   /** Dirty marker */
   private volatile boolean dirty = false;

   /** Dirty notification enablement */
   private volatile boolean dirtyNotificationEnabled = true;

   /** Suspended marker */
   private volatile boolean suspended = true;

   /** Current measurement model */
   private AtomicReference<MeasurementModel> currentModel = new AtomicReference<>();

   /** Listener for time based alarm triggering */
   private final CurveModelListener timeBasedListener = new CurveModelListener() {

      @Override
      public void notifyCurveChanged(CurveModel source) {
         // do nothing
      }

      @Override
      public void notifyCurveChanged(CurveModel source, long time) {
         synchronized (AlarmServiceImpl.this) {
            if (!eventBasedAlarmsQueue.isEmpty()) {
               // Time-based trigger times are counted from the measurement start date, so the
               // curve time is shifted by the gap between the curve's zero point and that start
               // date. For example, curve time 60000 with a zero point 5000 ms after the start
               // date gives 65000.
               time = time + source.getZeroPoint().getTime() - currentModel.get().getStartDate().getTime();
               EventBasedAlarmHolder h = eventBasedAlarmsQueue.peek();
               while (h != null && h.getTriggerTime() <= time) {
                  triggerAlarm(eventBasedAlarmsQueue.poll().getAlarm(), time, currentTriggeringPhase); // NOSONAR
                  h = eventBasedAlarmsQueue.peek();
               }
            }
         }
      }
   };

   /**
    * Constructor
    */
   public AlarmServiceImpl() {
      // Any alarm change marks the service dirty, unless dirty notifications are turned off.
      addAlarmsChangeListener(e -> {
         // set the dirty flag if dirty notifications are enabled
         if (dirtyNotificationEnabled) {
            synchronized (this) {
               setDirty(true);
            }
         }
      });
   }

   @Override
   public void addAlarms(Collection<Alarm> alarmsCollection) {
      if (alarmsCollection != null && !alarmsCollection.isEmpty()) {
         AlarmsChangeEvent changeEvent;
         synchronized (this) {
            alarms.addAll(alarmsCollection);
            changeEvent = new AlarmsChangeEvent(alarms, alarmsCollection, ChangeType.ADD);
            refresh();
         }
         // fire the change event
         alarmsChangeListeners.fire().alarmsChanged(changeEvent);
      }
   }

   @Override
   public boolean removeAlarms(Collection<Alarm> alarmsCollection) {
      boolean removed = false;
      if (alarmsCollection != null && !alarmsCollection.isEmpty()) {
         // Only alarms already present are kept, so the REMOVE event names just what is actually
         // removed.
         alarmsCollection = alarmsCollection.stream().filter(alarms::contains).toList();
         AlarmsChangeEvent changeEvent;
         synchronized (this) {
            changeEvent = new AlarmsChangeEvent(alarms, alarmsCollection, ChangeType.REMOVE);
            removed = alarms.removeAll(alarmsCollection);
            if (removed) {
               refresh();
            }
         }
         // fire the change event
         if (removed) {
            alarmsChangeListeners.fire().alarmsChanged(changeEvent);
         }
      }
      return removed;
   }

   @Override
   public void clearAlarms() {
      AlarmsChangeEvent changeEvent;
      synchronized (this) {
         changeEvent = new AlarmsChangeEvent(alarms, null, ChangeType.CLEAR);
         alarms.clear();
         refresh();
      }
      // fire the change event
      alarmsChangeListeners.fire().alarmsChanged(changeEvent);
   }

   @Override
   public List<Alarm> getAlarms() {
      // This is a read-only view and reflects later changes to the list.
      return Collections.unmodifiableList(alarms);
   }

   @Override
   public void setAlarms(Collection<Alarm> alarmCollection) {
      // This fires CLEAR and then ADD. A null or empty collection leaves the list empty.
      clearAlarms();
      addAlarms(alarmCollection);
   }

   @Override
   public boolean replaceAlarms(Collection<Alarm> alarmsCollection) {
      boolean replaced = false;
      if (alarmsCollection != null && !alarmsCollection.isEmpty()) {
         AlarmsChangeEvent removeEvent;
         AlarmsChangeEvent addEvent;
         synchronized (this) {
            // Each replacement maps to the index of the first existing alarm with the same id.
            // Replacements without a match are ignored rather than added.
            Map<Alarm, Integer> idToIndexMap = new HashMap<>();
            alarmsCollection.forEach(replacement -> {
               alarms.stream().filter(a -> a.getId().equals(replacement.getId())).mapToInt(alarms::indexOf).findFirst().ifPresent(i -> idToIndexMap.put(replacement, i));
            });
            // The REMOVE event is built before the slots are overwritten so it lists the old
            // alarms. The ADD event, built afterwards, lists the new ones.
            removeEvent = new AlarmsChangeEvent(alarms, idToIndexMap.values().stream().map(alarms::get).toList(), ChangeType.REMOVE);
            idToIndexMap.forEach((alarm, index) -> {
               alarms.set(index, alarm);
            });
            addEvent = new AlarmsChangeEvent(alarms, idToIndexMap.values().stream().map(alarms::get).toList(), ChangeType.ADD);
            replaced = !idToIndexMap.isEmpty();
            if (replaced) {
               refresh();
            }
         }
         // fire the change event
         if (replaced) {
            alarmsChangeListeners.fire().alarmsChanged(removeEvent);
            alarmsChangeListeners.fire().alarmsChanged(addEvent);
         }
      }
      return replaced;
   }

   @Override
   public boolean containsAlarm(String alarmId) {
      return alarms.stream().anyMatch(a -> a.getId().equals(alarmId));
   }

   @Override
   public boolean isDirty() {
      return dirty;
   }

   /**
    * Defines the dirty flag.
    *
    * @param dirty
    *           the dirty flag
    */
   private void setDirty(boolean dirty) {
      boolean wasDirty = isDirty();
      this.dirty = dirty;
      // PropertyChangeSupport skips the event when the old and new values are equal.
      propertyChangeSupport.firePropertyChange("dirty", wasDirty, dirty);
   }

   @Override
   public boolean isDirtyNotificationEnabled() {
      return dirtyNotificationEnabled;
   }

   @Override
   public void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled) {
      boolean wasDirtyNotificationEnabled = isDirtyNotificationEnabled();
      this.dirtyNotificationEnabled = dirtyNotificationEnabled;
      propertyChangeSupport.firePropertyChange("dirtyNotificationEnabled", wasDirtyNotificationEnabled, dirtyNotificationEnabled);
   }

   @Override
   public void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled, boolean newDirtyValue) {
      setDirtyNotificationEnabled(dirtyNotificationEnabled);
      setDirty(newDirtyValue);
   }

   @Override
   public synchronized void importFrom(Collection<Alarm> alarmCollection) {
      setAlarms(alarmCollection);
      // setAlarms fires change events that set dirty, so the flag is cleared afterwards to mark
      // freshly imported alarms as clean.
      setDirty(false);
   }

   @Override
   public synchronized List<Alarm> exportTo() {
      List<Alarm> exports = new ArrayList<>(alarms);
      // Exporting counts as saving, so the flag is cleared.
      setDirty(false);
      return exports;
   }

   @Override
   public void attach(MeasurementModel model, AlarmTriggeringPhase phase) {
      Objects.requireNonNull(phase, "Null 'phase' parameter.");
      // ALWAYS marks alarms that match every phase, so it cannot itself be the current phase.
      if (phase == AlarmTriggeringPhase.ALWAYS) {
         throw new IllegalArgumentException("Phase ALWAYS is not allowed.");
      }
      synchronized (this) {
         // The old model is detached while currentModel still points to it, so the listeners come
         // off the right curves.
         if (currentModel.get() != null) {
            detach();
         }
         // The phase and model are stored before refreshing, because every enablement check reads
         // both and returns false when either is null.
         currentTriggeringPhase = phase;
         currentModel.set(model);
         if (model == null) {
            return;
         }
         if (!suspended) {
            performRefresh();
            attachInnerListeners();
         }
      }
   }

   @Override
   public void detach() {
      if (currentModel.get() == null) {
         return;
      }
      synchronized (this) {
         detachInnerListeners();
         currentModel.set(null);
         currentTriggeringPhase = null;
         if (!suspended) {
            performRefresh();
         }
      }
   }

   @Override
   public synchronized void refresh() {
      if (!suspended) {
         // Detaching must come before performRefresh, which clears measureBasedAlarmsSet.
         // Otherwise the old holders could no longer be found to unregister them from their
         // curves.
         detachInnerListeners();
         performRefresh();
         attachInnerListeners();
      }
   }

   @Override
   public synchronized void suspend() {
      if (!suspended) {
         // The holders are unregistered while the set still holds them, and only then are the
         // structures cleared. performRefresh leaves them empty because suspended is now true.
         detachInnerListeners();
         suspended = true;
         performRefresh();
         propertyChangeSupport.firePropertyChange("suspended", false, true);
      }
   }

   @Override
   public synchronized void resume() {
      if (suspended) {
         // The flag must be cleared first, because performRefresh returns early with empty
         // structures while suspended.
         suspended = false;
         performRefresh();
         attachInnerListeners();
         propertyChangeSupport.firePropertyChange("suspended", true, false);
      }
   }

   @Override
   public synchronized boolean isSuspended() {
      return suspended;
   }

   @Override
   public void addAlarmsChangeListener(AlarmsChangeListener listener) {
      synchronized (this) {
         alarmsChangeListeners.addListener(listener, false);
      }
   }

   @Override
   public void removeAlarmsChangeListener(AlarmsChangeListener listener) {
      synchronized (this) {
         alarmsChangeListeners.removeListener(listener);
      }
   }

   @Override
   public void addTriggeredAlarmListener(TriggeredAlarmListener listener) {
      synchronized (this) {
         triggeredAlarmListeners.addListener(listener, false);
      }
   }

   @Override
   public void removeTriggeredAlarmListener(TriggeredAlarmListener listener) {
      synchronized (this) {
         triggeredAlarmListeners.removeListener(listener);
      }
   }

   @Override
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      propertyChangeSupport.addPropertyChangeListener(listener);
   }

   @Override
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      propertyChangeSupport.removePropertyChangeListener(listener);
   }

   @Override
   public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
   }

   @Override
   public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
   }

   /**
    * Fires the triggering of an alarm.
    *
    * @param alarm
    *           the alarm being triggered
    * @param triggerTime
    *           the trigger time as a elapsed time in milliseconds (for event-based alarm, it doesn't take into account the roast start date).
    * @param triggerPhase
    *           the triggering phase for loading the alarm from model
    */
   private void triggerAlarm(Alarm alarm, long triggerTime, AlarmTriggeringPhase triggerPhase) {
      // A null alarm is ignored.
      if (alarm != null) {
         TriggeredAlarmEvent event = new TriggeredAlarmEvent(alarm, triggerTime, triggerPhase);
         // Listeners run while the service lock is held.
         synchronized (this) {
            triggeredAlarmListeners.fire().alarmTriggered(event);
         }
      }
   }

   /**
    * Attach internal listeners to features/curves.
    */
   private void attachInnerListeners() {
      MeasurementModel cm = currentModel.get();
      // check if there's an attached model
      if (isEventBasedEnabled()) {
         cm.getCurveModel(cm.getChannel("beanTemperature")).addListener(eventBasedListener);
      } else if (isTimeBasedEnabled()) {
         cm.getCurveModel(cm.getChannel("beanTemperature")).addListener(timeBasedListener);
      }
   }

   /**
    * Detach internal listeners from features/curves.
    */
   private void detachInnerListeners() {
      MeasurementModel cm = currentModel.get();
      if (cm != null) {
         cm.getCurveModel(cm.getChannel("beanTemperature")).removeListener(eventBasedListener);
         cm.getCurveModel(cm.getChannel("beanTemperature")).removeListener(timeBasedListener);
      }
      measureBasedAlarmsSet.forEach(holder -> {
         holder.getCurveModel().removeListener(holder);
      });
   }

   /**
    * Check if event-based alarms are enabled.
    *
    * @return <code>true</code> if there are any event-based alarms (enabled or not)
    */
   private boolean isEventBasedEnabled() {
      return isEventBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
   }

   /**
    * Check if event-based alarms are enabled.
    *
    * @param alarmsStream
    *           The stream of alarms to check
    * @return <code>true</code> if there are any event-based alarms (enabled or not)
    */
   private boolean isEventBasedEnabled(Stream<Alarm> alarmsStream) {
      MeasurementModel cm = currentModel.get();
      // Other event-based alarms are placed relative to comments of the reference roast, so one
      // must be set.
      return (cm != null && cm.getCurrentReference() != null && currentTriggeringPhase != null) && alarmsStream.anyMatch(a -> a.getType() == AlarmType.EVENT_BASED);
   }

   /**
    * Check if measure-based alarms are enabled.
    *
    * @return <code>true</code> if there are any measure-based alarms (enabled or not)
    */
   private boolean isMeasureBasedEnabled() {
      return isMeasureBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
   }

   /**
    * Check if measure-based alarms are enabled.
    *
    * @param alarmsStream
    *           The stream of alarms to check
    * @return <code>true</code> if there are any measure-based alarms (enabled or not)
    */
   private boolean isMeasureBasedEnabled(Stream<Alarm> alarmsStream) {
      return (currentModel.get() != null && currentTriggeringPhase != null) && alarmsStream.anyMatch(a -> a.getType() == AlarmType.MEASURE_BASED);
   }

   /**
    * Check if time-based alarms are enabled.
    *
    * @return <code>true</code> if there are any time-based alarms (enabled or not)
    */
   private boolean isTimeBasedEnabled() {
      return isTimeBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
   }

   /**
    * Check if time-based alarms are enabled.
    *
    * @param alarmsStream
    *           The stream of alarms to check
    * @return <code>true</code> if there are any time-based alarms (enabled or not)
    */
   private boolean isTimeBasedEnabled(Stream<Alarm> alarmsStream) {
      MeasurementModel cm = currentModel.get();
      // Time alarms are EVENT_BASED alarms with the trigger "time". Unlike other event-based
      // alarms, they need no reference roast.
      return (cm != null && currentTriggeringPhase != null) && alarmsStream.anyMatch(a -> a.getType() == AlarmType.EVENT_BASED && "time".equals(a.getTrigger()));
   }

   /**
    * Check a provided alarm against the current triggering phase.
    *
    * @param alarm
    *           The alarm to check.
    * @return <code>true</code> if the alarm can be triggered in current triggering phase
    */
   private boolean matchesCurrentTriggeringPhase(Alarm alarm) {
      // ALWAYS alarms match every phase.
      return alarm.getTriggeringPhase() == currentTriggeringPhase || alarm.getTriggeringPhase() == AlarmTriggeringPhase.ALWAYS;
   }

   /**
    * Performs a refresh of the internal structures.
    */
   private void performRefresh() {
      eventBasedAlarmsQueue.clear();
      measureBasedAlarmsSet.clear();
      // The structures are cleared even while suspended, so stale holders never outlive a refresh.
      if (suspended) {
         return;
      }
      boolean eventBasedEnabled = isEventBasedEnabled();
      if (eventBasedEnabled || isTimeBasedEnabled()) {
         MeasurementModel cm = currentModel.get();
         // Only holders strictly later than the model's current duration are queued, so attaching
         // or refreshing mid-roast does not replay past alarms. A model that is not Commentable
         // counts from 0.
         long currentTime = cm instanceof Commentable cmm ? cmm.getDuration().longValue() : 0l;
         List<EventBasedAlarmHolder> alarmHolders = new ArrayList<>();
         // Disabled alarms are left out here, even though the enablement checks count them. The
         // listener may therefore be attached to an empty queue.
         List<Alarm> enabledEventBasedAlarms = alarms.stream().filter(this::matchesCurrentTriggeringPhase).filter(alarm -> alarm.getType() == AlarmType.EVENT_BASED)
               .filter(Alarm::isEnabled).toList();
         // add time-based alarms
         enabledEventBasedAlarms.stream().filter(alarm -> "time".equals(alarm.getTrigger()))
               // add a mapping to the alarm's reference time
               .map(alarm -> Pair.of(alarm, alarm.getTimeReference())).filter(p -> p.getRight() > currentTime)
               // enrich the list
               .forEach(p -> alarmHolders.add(new EventBasedAlarmHolder(p.getLeft(), p.getRight())));
         // Each non-time alarm gets one holder per matching reference comment. LOWER and ANY add
         // one at the comment time minus the offset, and HIGHER and ANY add one at the comment
         // time plus the offset. So an ANY alarm with offset 20000 on a comment at 300000 is
         // queued at 280000 and at 320000.
         if (eventBasedEnabled) {
            Roast referenceRoast = cm.getCurrentReference();
            Collection<RoastingComment> referenceComments = referenceRoast.getComments();
            // add only 'lower' or 'any' alarms
            enabledEventBasedAlarms.stream().filter(alarm -> !"time".equals(alarm.getTrigger()))
                  .forEach(alarm -> referenceComments.stream()
                        // get only the comments that matches the alarm's trigger
                        .filter(c -> alarm.getTrigger().equals(c.getEvent()))
                        // get only the 'lower' and 'any' alarms
                        .filter(c -> alarm.getTargetDirection() == AlarmTargetDirection.LOWER || alarm.getTargetDirection() == AlarmTargetDirection.ANY)
                        .map(c -> new EventBasedAlarmHolder(alarm, c.getTime() - alarm.getTimeOffset())).filter(h -> h.getTriggerTime() > currentTime)
                        .forEach(alarmHolders::add));
            // add only 'higher' or 'any' alarms
            enabledEventBasedAlarms.stream().filter(alarm -> !"time".equals(alarm.getTrigger()))
                  .forEach(alarm -> referenceComments.stream()
                        // get only the comments that matches the alarm's trigger
                        .filter(c -> alarm.getTrigger().equals(c.getEvent()))
                        // get only the 'higher' and 'any' alarms
                        .filter(c -> alarm.getTargetDirection() == AlarmTargetDirection.HIGHER || alarm.getTargetDirection() == AlarmTargetDirection.ANY)
                        .map(c -> new EventBasedAlarmHolder(alarm, c.getTime() + alarm.getTimeOffset())).filter(h -> h.getTriggerTime() > currentTime)
                        .forEach(alarmHolders::add));
         }
         // set the alarm holders queue sorted by trigger time
         eventBasedAlarmsQueue
               .addAll(alarmHolders.stream().sorted(
                     (h1, h2) -> NumberUtils.compare(h1.getTriggerTime(), h2.getTriggerTime()))
                     .toList());
      }
      if (isMeasureBasedEnabled()) {
         MeasurementModel cm = currentModel.get();
         // Alarms whose trigger names no channel, or a channel without a curve, are skipped
         // without error.
         alarms.stream().filter(this::matchesCurrentTriggeringPhase).filter(alarm -> alarm.getType() == AlarmType.MEASURE_BASED) //
               .filter(Alarm::isEnabled).map(alarm -> Pair.of(alarm, cm.getChannel(alarm.getTrigger())))
               .filter(p -> p.getRight() != null).map(p -> Triple.of(p.getLeft(), p.getRight(), cm.getCurveModel(p.getRight())))
               .filter(t -> t.getRight() != null).forEach(t -> {
                  CurveModel curveModel = t.getRight();
                  MeasureBasedAlarmHolder holder = new MeasureBasedAlarmHolder(t.getLeft(), curveModel);
                  // Each holder registers itself on its curve. The set must hold every registered
                  // holder, because detachInnerListeners finds them only through it.
                  curveModel.addListener(holder);
                  measureBasedAlarmsSet.add(holder);
               });
      }
   }

   /**
    * Event-based & time-based alarm holder.
    *
    */
   private class EventBasedAlarmHolder {

      /** The alarm */
      private final Alarm alarm;

      /** The trigger time */
      private final long triggerTime;

      /**
       * Constructor.
       *
       * @param alarm
       *           the alarm
       * @param triggerTime
       *           the trigger time as elapsed time of alarm (for time-based alarm, it doesn't take into account the roast start date).
       */
      EventBasedAlarmHolder(Alarm alarm, long triggerTime) {
         this.alarm = alarm;
         this.triggerTime = triggerTime;
      }

      /**
       * @return the alarm
       */
      public Alarm getAlarm() {
         return alarm;
      }

      /**
       * @return the triggerTime
       */
      public long getTriggerTime() {
         return triggerTime;
      }
   }

   /**
    * Measure-based alarm holder.
    *
    */
   private class MeasureBasedAlarmHolder implements CurveModelListener {

      /** The alarm */
      private final Alarm alarm;

      /** The curve model (e.g. bean temperature) */
      private final CurveModel curveModel;

      /** The previous measure */
      private Double previousMeasure = null;

      /**
       * Constructor.
       *
       * @param alarm
       *           the alarm
       * @param curveModel
       *           The curve model (e.g. bean temperature)
       */
      MeasureBasedAlarmHolder(Alarm alarm, CurveModel curveModel) {
         this.alarm = alarm;
         this.curveModel = curveModel;
      }

      /**
       * @return the alarm
       */
      public Alarm getAlarm() {
         return alarm;
      }

      /**
       * @return the curveModel
       */
      public CurveModel getCurveModel() {
         return curveModel;
      }

      /**
       * A new holder is built on every refresh, so the crossing history restarts after each alarm
       * change, attach or resume.
       */
      @Override
      public void notifyCurveChanged(CurveModel source, long time) {
         // A missing sample is ignored without touching previousMeasure, so a crossing spanning a
         // gap is still detected.
         Double currentMeasure = source.getValue(time);
         if (currentMeasure == null) {
            return;
         }
         // check time
         if (isValidTimeRange(time)) {
            double targetValue = alarm.getTargetMeasure().getAmount();
            // With no earlier sample, no crossing can be seen, so only an exact hit on the target
            // fires.
            if (previousMeasure == null && currentMeasure == targetValue) {
               triggerAlarm(alarm, time, currentTriggeringPhase);
            } else if (previousMeasure != null) {
               triggerAlarmByDirection(time, currentMeasure, targetValue);
            }
         }
         // The previous sample is updated even outside the time window. A crossing that happened
         // before the window opened therefore does not fire when the window opens.
         previousMeasure = currentMeasure;
      }

      @Override
      public void notifyCurveChanged(CurveModel source) {
         // do nothing
      }

      /**
       * Check if provided time is correct provided the alarm time range (reference/offset).
       *
       * @param time
       *           the time to check
       * @return <code>true</code> if provided time is correct
       */
      private boolean isValidTimeRange(long time) {
         boolean validTimeRange = true;
         if (alarm.getTimeReference() > 0 && alarm.getTimeOffset() > 0) {
            // The window applies only when both the reference and the offset are positive.
            // Reference 600000 with offset 60000 allows times from 540000 to 600000 inclusive.
            validTimeRange = time >= alarm.getTimeReference() - alarm.getTimeOffset() && time <= alarm.getTimeReference();
         }
         return validTimeRange;
      }

      /**
       * Checks the target direction to see if the alarm can be triggered.
       *
       * @param time
       *           the current time
       * @param currentMeasure
       *           the current measure
       * @param targetValue
       *           the target value
       */
      private void triggerAlarmByDirection(long time, double currentMeasure, double targetValue) {
         switch (alarm.getTargetDirection()) {
         case LOWER:
            // LOWER fires when the value rises into the target, and reaching it exactly counts.
            // Previous 198 and current 200 with target 200 fires. Previous 200 and current 201
            // does not, so sitting on the target never fires twice.
            if (currentMeasure >= targetValue && previousMeasure < targetValue) {
               triggerAlarm(alarm, time, currentTriggeringPhase);
            }
            break;
         case HIGHER:
            // HIGHER is the mirror case and fires when the value falls onto or through the target
            // from above.
            if (currentMeasure <= targetValue && previousMeasure > targetValue) {
               triggerAlarm(alarm, time, currentTriggeringPhase);
            }
            break;
         case ANY:
            if (currentMeasure >= targetValue && previousMeasure < targetValue || currentMeasure <= targetValue && previousMeasure > targetValue) {
               triggerAlarm(alarm, time, currentTriggeringPhase);
            }
         default:
            break;
         }
      }
   }
}
