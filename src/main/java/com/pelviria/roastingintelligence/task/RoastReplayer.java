/*
 * Replays the control settings of a recorded roast onto a live roast by sending WriteCommands for
 * controlMeasurement through the given consumer. The constructor reduces the recorded
 * replayMeasurement curve to its value changes and turns each change into a trigger that carries
 * the recorded bean temperature, the recorded time and the new control value: decreases become
 * temperature triggers and increases become time triggers. Each run call reads the live
 * RoastingModel. Before its turning point, run replays changes by elapsed time alone; afterwards
 * it fires temperature triggers when the live bean temperature reaches the recorded one, and time
 * triggers when the recorded time is reached. setPaused suspends run, and wasPaused makes the next
 * run discard triggers that went stale during the pause.
 */
package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class RoastReplayer implements Runnable {
  
  static final String TEMPERATURE_MEASURE = "beanTemperature";

  private final Log log = LogFactory.getLog(RoastReplayer.class);
  
  /**
   * Time of the last replayed change: before the turning point it holds the look-ahead time; after
   * it, either the recorded time of a temperature trigger or the live time of a time trigger.
   */
  private long lastChangeTime = 0l;

  private final String controlMeasurement;
  private final String replayMeasurement;
  private final MeasurementReaderWriter source;
  private final RoastingModel roastingModel;
  /**
   * Maps recorded times to new control values in ascending time order, keeping only points where
   * the value differs from the previous sample.
   */
  private final SortedMap<Long,Double> changes = new TreeMap<>();
  /**
   * Triples are (recorded bean temperature, recorded time, control value); both queues are filled
   * in ascending time order, which the head-only scans in flushQueue rely on.
   */
  private final Queue<Triple<Double,Long,Double>> temperatureTriggers = new LinkedList<>();
  private final Queue<Triple<Double,Long,Double>> timeTriggers = new LinkedList<>();
  private final Consumer<WriteCommand> commandConsumer;
  
  /**
   * Volatile, so writes made by setPaused are seen by run when the two are called from different
   * threads.
   */
  private volatile boolean paused;
  private volatile boolean turningPointDetected = false;
  private volatile boolean wasPaused = false;

  public RoastReplayer(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter source, RoastingModel roastingModel, Roast replayRoast, Consumer<WriteCommand> commandConsumer) {
    if (log.isDebugEnabled()) {
      Long turningPoint = replayRoast.getEventTimes().get("turningPoint");
      log.debug(String.format("Initializing Roast Replayer...\nTEMPERATURE_MEASURE: %1$s\n  replayMeasurement: %2$s\n"
          + " controlMeasurement: %3$s\n"
          + " replayTurningPoint: %4$tM:%4$tS",
          TEMPERATURE_MEASURE,
          replayMeasurement,
          controlMeasurement,
          turningPoint));
    }
    this.replayMeasurement = replayMeasurement;
    this.controlMeasurement = controlMeasurement;
    this.source = source;
    this.roastingModel = roastingModel;
    this.commandConsumer = commandConsumer;
    Map<String, Curve> curves = replayRoast.getCurves();
    Curve temperatureCurve = curves.get(TEMPERATURE_MEASURE);
    Curve replayCurve = curves.get(replayMeasurement);
    Double lastValue = null;
    //capture value transitions
    for (Map.Entry<Long, Double> entry : replayCurve.entrySet()) {
      if (!entry.getValue().equals(lastValue)) {
        changes.put(entry.getKey(), entry.getValue());
      }
      lastValue = entry.getValue();
    }
    // lastValue starts null, so the first change compares equal to itself and is skipped;
    // continuing the example, 70 after 50 becomes a time trigger and 60 after 70 a temperature
    // trigger.
    lastValue = null;
    for (Map.Entry<Long, Double> entry : changes.entrySet()) {
      // A change for which getProximateKey finds no temperature key gets no trigger, but it still
      // updates lastValue below.
      Long beanTime = CollectionUtil.getProximateKey(temperatureCurve, entry.getKey(), 500l);
      Double currentValue = entry.getValue();
      if (lastValue == null) {
        lastValue = currentValue;
      }
      if (beanTime != null) {
        Double beanTemperature =  temperatureCurve.get(beanTime);
        ImmutableTriple<Double, Long, Double> trigger = ImmutableTriple.of(beanTemperature, beanTime, currentValue);
        // A decrease waits for the live bean temperature to reach the recorded one, while an
        // increase is replayed at the recorded time.
        if (currentValue < lastValue) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Adding temperature trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)", currentValue, Messages.m_(replayCurve.getUnit()), beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
          temperatureTriggers.add(trigger);
        } else if (currentValue > lastValue) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Adding time trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)", currentValue, Messages.m_(replayCurve.getUnit()), beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
          timeTriggers.add(trigger);
        } else {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Skipped trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)", currentValue, Messages.m_(replayCurve.getUnit()), beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
        }
      }
      lastValue = currentValue;
    }
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    // wasPaused is set only here and cleared only by run, so a pause followed by a restart before
    // the next run still makes that run flush stale triggers.
    if (paused) {
      wasPaused = true;
    }
    log.info(String.format("Replaying was %s at %2$tM:%2$tS", paused ? "paused" : "restarted", roastingModel.getDuration()));
  }
  
  @Override
  public void run() {
    if (paused) {
      return;
    }
    // Any exception is logged and swallowed, so one failed call does not stop later calls.
    try {
      Map<String, ? extends CurveModel> curves = roastingModel.getCurves();
      CurveModel controlCurveModel = curves.get(replayMeasurement);
      String logMessage = "";
      long currentTime = roastingModel.getDuration();
      // Looks one second ahead, so before the turning point a change is sent slightly before its
      // recorded time.
      long nextTime = currentTime + 1000;
      Double value = null;
      if (roastingModel.getTurningPoint() == null) {
        // Before the turning point only the change map is used: a key found near nextTime replays
        // that recorded value directly, and the trigger queues are left untouched.
        Long key = CollectionUtil.getProximateKey(changes, nextTime, 500);
        if (key != null) {
          lastChangeTime = nextTime;
          value = changes.get(key);
          logMessage = String.format("Replaying change to %1$s%3$s at %2$tM:%2$tS", value, currentTime, Messages.m_(controlCurveModel.getUnit()));
        }
        if (wasPaused) {
          wasPaused = false;
        }
      } else { 
        if (!turningPointDetected) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Turning point detected at %1$tM:%1$tS", currentTime));
          }
          // Runs once: triggers recorded before the moment the live turning point is first seen
          // are dropped, so changes from the early part of the recorded roast are not replayed
          // late.
          flushQueues(currentTime);
          turningPointDetected = true;
        }
        final CurveModel temperatureCurveModel = curves.get(TEMPERATURE_MEASURE);
        Double currentTemperature = temperatureCurveModel.getValue(currentTime);
        // After a pause, triggers whose recorded time has passed, and temperature triggers below
        // the current temperature, are dropped so the missed changes are not all fired at once.
        if (wasPaused) {
          flushQueues(currentTime);
          flushTemperatureQueue(currentTemperature);
          wasPaused = false;
        }
        Double currentControl = controlCurveModel.getValue(currentTime);
        // nextControl falls back to the last recorded value; with an empty change map, lastKey
        // throws NoSuchElementException, which the catch below logs. currentControl and
        // nextControl serve only as null checks.
        Double nextControl = Optional.ofNullable(CollectionUtil.nextValue(changes, nextTime)).orElseGet(() -> changes.get(changes.lastKey()));
        if (currentTemperature != null && currentControl != null && nextControl != null) {
          // Every temperature trigger at or below the current temperature is consumed in one call,
          // but only the last one's value is sent; each consumption drops time triggers recorded
          // earlier than that trigger.
          while (!temperatureTriggers.isEmpty() && currentTemperature >= temperatureTriggers.peek().getLeft()) {
            Triple<Double, Long, Double> trigger = temperatureTriggers.poll();
            if (log.isDebugEnabled()) {
              log.debug(String.format("Temperature trigger was consumed [%1$s remaining]", temperatureTriggers.size()));
            }
            lastChangeTime = trigger.getMiddle();
            value = trigger.getRight();
            logMessage = String.format("Replaying change to %1$s%4$s triggered by reaching %2$s%5$s at %3$tM:%3$tS", value, trigger.getLeft(), currentTime, Messages.m_(controlCurveModel.getUnit()), Messages.m_(temperatureCurveModel.getUnit()));
            flushQueue(timeTriggers, lastChangeTime);
          }
          // A time trigger is considered only when no temperature trigger fired in this call, and
          // at most one is consumed per call; after it fires, temperature triggers recorded before
          // the current time are dropped.
          if (value == null && !timeTriggers.isEmpty() && nextTime > lastChangeTime) {
            Triple<Double, Long, Double> trigger = timeTriggers.peek();
            
            Long nextIncreaseTime = trigger.getMiddle();
            if (currentTime >= nextIncreaseTime) {
              timeTriggers.poll();
              if (log.isDebugEnabled()) {
                log.debug(String.format("Time trigger was consumed [%1$s remaining]", timeTriggers.size()));
              }
              lastChangeTime = currentTime;
              value = trigger.getRight();
              logMessage = String.format("Replaying change to %1$s%3$s at %2$tM:%2$tS", value, currentTime, Messages.m_(controlCurveModel.getUnit()));
              flushQueue(temperatureTriggers, lastChangeTime);
            }
          }
        }
      }
      // value is null when nothing fired, so each call sends at most one command.
      if (value!= null) {
        log.info(String.format("[%s] %s", controlMeasurement, logMessage));
        commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
      }
    } catch (Exception ex) {
      log.error("Error replaying curve", ex);
    }
  }

  private void flushTemperatureQueue(Double currentTemperature) {
    int queueSize = temperatureTriggers.size();
    // Only the head is checked, and the queue is in time order rather than temperature order, so a
    // lower trigger queued behind a higher one survives.
    while (!temperatureTriggers.isEmpty() && temperatureTriggers.peek().getLeft() < currentTemperature) {
      temperatureTriggers.poll();
    }    
    if (log.isDebugEnabled() && queueSize != temperatureTriggers.size()) {
      log.debug(String.format("Flushed temperature triggers with temperature less than %1$s [%2$s remaining]", currentTemperature, temperatureTriggers.size()));
    }
  }
  
  private void flushQueues(long upToTime) {
    flushQueue(timeTriggers, upToTime);
    flushQueue(temperatureTriggers, upToTime);
  }
  
  private void flushQueue(Queue<Triple<Double, Long, Double>> queue, long upToTime) {
    int queueSize = queue.size();
    // A head-only scan is enough because the queue is in ascending time order; triggers recorded
    // exactly at upToTime are kept.
    while (!queue.isEmpty() && queue.peek().getMiddle() < upToTime) {
      queue.poll();
    }  
    if (log.isDebugEnabled() && queueSize != queue.size()) {
      // The identity comparison only chooses the label used in the log message.
      String triggersName = queue == timeTriggers? "time" : "temperature";
      log.debug(String.format("Flushed %1$s triggers up to %2$s [%3$s remaining]", triggersName, upToTime, queue.size()));
    }
  }
}
