/*
 * Runs one roast from start to save: startRoasting builds a RoastingModel from the AppModel, can
 * attach a RoastingAnalyzer to the bean-temperature curve, and notifies listeners. forceStart,
 * stopRoasting, abortRoasting and finalizeRoasting each end in their matching fire call to every
 * registered RoastingListener. finalizeRoasting copies curves and comments into the Roast with
 * times relative to the effective start, persists it, and replaces the AppModel's between-batch
 * log with a new one. setRoastPersister and setConnection must be called before the methods that
 * use those collaborators; remote scheduled updates run on the shared executor, not on the
 * caller's thread.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzer;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;

public class RoastingManager extends AbstractMessagePublisher {
  private static final Log _log = LogFactory.getLog(RoastingManager.class);

  /**
   * Three pooled threads exposed through getExecutor; inside this class only updateScheduled
   * submits work to it.
   */
  private final ScheduledExecutorService _executor =
      Executors.newScheduledThreadPool(3, new RenamingThreadFactory("RoastingManager"));
  /**
   * Copy-on-write iteration walks a snapshot, so unregisterRoastingAnalyzers can remove entries
   * mid-loop and fire methods are not disturbed by concurrent add or remove calls; adding the same
   * listener twice keeps one entry.
   */
  private final CopyOnWriteArraySet<RoastingListener> _roastingListeners = new CopyOnWriteArraySet<>();
  private RoastPersister _roastPersister;
  private CsarConnection _connection;

  public ScheduledExecutorService getExecutor() {
    return _executor;
  }

  public void setRoastPersister(RoastPersister roastPersister) {
    _roastPersister = roastPersister;
  }

  public void setConnection(CsarConnection connection) {
    _connection = connection;
  }

  /**
   * Drops only RoastingAnalyzer instances from the roasting listeners; the curve-model
   * registration made in startRoasting is left as it is.
   */
  private void unregisterRoastingAnalyzers() {
    for (RoastingListener roastingListener : _roastingListeners) {
      if (roastingListener instanceof RoastingAnalyzer) {
        removeRoastingListener(roastingListener);
      }
    }
  }

  /**
   * Fire-and-forget: the caller does not wait for the remote update, and any failure is only
   * logged, at info if enabled or else debug, then discarded.
   */
  private void updateScheduled(final Scheduled scheduled) {
    if (scheduled == null) {
      throw new IllegalArgumentException("scheduled must not be null");
    }

    _executor.submit(() -> {
      try {
        _connection.updateScheduled(scheduled);
      } catch (Throwable t) {
        if (_log.isInfoEnabled()) {
          _log.info("Error marking scheduled done", t);
        } else if (_log.isDebugEnabled()) {
          _log.debug("Error marking scheduled done", t);
        }
      }
    });
  }

  public RoastingModel startRoasting(final AppModel appModel, MeasurementModel baseModel, Number startWeight,
      RoastingAnalyzerListener analyzerListener) {
    _log.info("Roasting started");
    // The model receives the result of clone() on the app data rather than the AppModel's own data
    // object, alongside the currently active channels.
    RoastingModel roastingModel =
        new RoastingModel(appModel.getPreferences(), appModel.getData().clone(), appModel.getActiveChannels());

    Channel channel = appModel.getChannel("beanTemperature");
    // The analyzer is only built when a bean-temperature channel exists and is active; its
    // thresholds are requested in the unit of that channel's root curve model.
    if (channel != null && channel.isActive()) {
      CurveModel curveModel = roastingModel.getCurveModel(channel).getRootModel();
      double startThreshold = appModel.getStartThreshold(curveModel.getUnit());
      double turningPointThreshold = appModel.getTurningPointThreshold(curveModel.getUnit());
      double endThreshold = appModel.getEndThreshold(curveModel.getUnit());

      RoastingAnalyzer roastingAnalyzer = new RoastingAnalyzer(roastingModel, analyzerListener);
      // Any mode other than AUTO_DETECTION makes the analyzer look only for the turning point,
      // because the start is forced just below.
      roastingAnalyzer.setTurningPointOnly(!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()));
      roastingAnalyzer.setStartThreshold(startThreshold);
      roastingAnalyzer.setTurningPointThreshold(turningPointThreshold);
      roastingAnalyzer.setEndThreshold(endThreshold);

      _log.info(String.format("Analyzing roast with thresholds: start = %f, turningPoint = %f, end = %f", startThreshold,
          turningPointThreshold, endThreshold));
      // Registering as a roasting listener lets unregisterRoastingAnalyzers find it later; the
      // curve listener is what feeds it measured values.
      addRoastingListener(roastingAnalyzer);
      curveModel.addListener(roastingAnalyzer);
    }

    if (!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
      forceStart(roastingModel, roastingModel.getInitialDate());
    }

    Roast roast = roastingModel.getRoast();
    roast.setMachine(appModel.getSelectedMachine().getId());
    roast.setWorker(appModel.getWorker());
    roast.setProfile(appModel.getSelectedProfileId());
    // The start weight is taken as a plain number and tagged with the preferences' weight unit; a
    // null startWeight throws here.
    roast.setStartWeight(new Measure(startWeight.doubleValue(), appModel.getPreferences().getWeightUnit()));

    Scheduled scheduled = appModel.getCurrentScheduled();
    // Starting a scheduled roast marks it done remotely and links its id; abortRoasting sets done
    // back to false. A non-blank roasting person on the schedule overrides the app's worker.
    if (scheduled != null) {
      scheduled.setDone(true);
      updateScheduled(scheduled);
      roastingModel.setScheduled(scheduled);
      roast.setScheduledId(scheduled.getId());
      if (StringUtils.isNotBlank(scheduled.getRoastingPerson())) {
        roast.setWorker(scheduled.getRoastingPerson());
      }
    }

    // Listeners hear about the start only after all Roast fields above are filled in.
    fireRoastStarted(roastingModel);
    return roastingModel;
  }

  /**
   * Snaps the requested start onto a recorded sample time: for each channel the key
   * Collect.proximate finds within 1500 ms is considered, and the earliest one wins, never later
   * than the requested time. Example: request 10,000 ms with keys 9,400 and 10,200 gives
   * min(10,000, 9,400, 10,200) = 9,400.
   */
  public void forceStart(RoastingModel roastingModel, Date startDate) {
    long startMillis = startDate.getTime();
    long startRounded = startMillis;
    for (Channel channel : roastingModel.getChannels()) {
      SortedMap<Long, ?> values = roastingModel.getCurveModel(channel).getRootModel().getValues();
      Long nearestKey = Collect.proximate(values, startMillis, 1500L);
      if (nearestKey != null) {
        startRounded = Math.min(startRounded, nearestKey.longValue());
      }
    }
    final Date startDateRounded = new Date(startRounded);

    // Model and curve changes happen on the JavaFX application thread, so forceStart returns
    // before the start date is set and fireRoastForced runs on that thread.
    Platform.runLater(() -> {
      roastingModel.getRoast().setStartDate(startDateRounded);
      roastingModel.setStartDate(startDateRounded);
      for (Channel channel : roastingModel.getChannels()) {
        CurveModel model = roastingModel.getCurveModel(channel);
        // force anchor change
        RelativeCurveModel relativeModel = model.getModel(RelativeCurveModel.class);
        if (relativeModel != null) {
          // A relative curve's zero point moves only when it differs from the new start; every
          // channel's root curve is still told it changed so views redraw.
          if (roastingModel.getStartDate() != null
              && !relativeModel.getZeroPoint().equals(roastingModel.getStartDate())) {
            LogFactory.getLog(RelativeCurveModel.class).info("ROAST START");
            relativeModel.setZeroPoint(roastingModel.getStartDate());
          }
        }

        model.getRootModel().fireCurveChanged();
      }

      fireRoastForced(roastingModel);
    });
  }

  /**
   * Analyzers are removed first so they stop reacting; a missing start or end date is filled from
   * the model before the end weight is estimated.
   */
  public void stopRoasting(RoastingModel roastingModel) {
    _log.info("Roasting stopped");

    unregisterRoastingAnalyzers();

    Roast roast = roastingModel.getRoast();

    if (roastingModel.getStartDate() == null) {
      roastingModel.resetStartDate();
    }
    if (roastingModel.getEndDate() == null) {
      roastingModel.setEndDate(roastingModel.getCurrentEndDate());
    }

    // The estimated end weight is the start weight unless the profile gives a weight change
    // fraction. Example: 10 kg with weightChange -0.15 gives 10 + 10 × (-0.15) = 8.5 kg, in the
    // start weight's unit.
    roast.setEndWeight(roast.getStartWeight());
    if (roast.getProfile() != null) {
      Profile profile = roastingModel.getData().getProfiles().get(roast.getProfile());
      if (profile != null && profile.getWeightChange() != null) {
        BigDecimal endWeight = BigDecimal.valueOf(roast.getStartWeight().getAmount());
        endWeight = endWeight.add(endWeight.multiply(profile.getWeightChange()));
        roast.setEndWeight(new Measure(endWeight.doubleValue(), roast.getStartWeight().getUnit()));
      }
    }
    // Notes from the schedule are carried onto the roast here; finalizeRoasting later overwrites
    // them with the notes passed in.
    if (roastingModel.getScheduled() != null) {
      roast.setNotes(roastingModel.getScheduled().getNotes());
    }

    fireRoastStopped(roastingModel);
  }

  public void abortRoasting(RoastingModel roastingModel) {
    _log.info("Roasting aborted");

    unregisterRoastingAnalyzers();

    final Roast roast = roastingModel.getRoast();
    if (roast.getLot().getId() != null) {
    }

    // Aborting a scheduled roast reverts its done flag remotely so it can be roasted again.
    Scheduled scheduled = roastingModel.getScheduled();
    if (scheduled != null) {
      scheduled.setDone(false);
      updateScheduled(scheduled);
    }

    fireRoastAborted(roastingModel);
  }

  /**
   * endWeight is unboxed, so null throws; it is stored in the start weight's unit, and the lot's
   * sources are replaced by the model's transactions.
   */
  public Roast finalizeRoasting(AppModel appModel, RoastingModel roastingModel, Double endWeight, String notes) {
    _log.info("Roasting finished");

    Roast roast = roastingModel.getRoast();

    roast.getLot().getSources().clear();
    roast.getLot().getSources().addAll(roastingModel.createTransactions());
    roast.setEndWeight(new Measure(endWeight.doubleValue(), roast.getStartWeight().getUnit()));
    roast.setNotes(notes);

    roast.setStartDate(roastingModel.getEffectiveStartDate());
    roast.setEndDate(roastingModel.getEffectiveEndDate());
    // Development time arrives in milliseconds and is stored in seconds, e.g. 95,000 ms becomes
    // 95.0 s; its ratio is stored only when a development time exists.
    if (roastingModel.getDevelopmentTime() != null) {
      double seconds = roastingModel.getDevelopmentTime().longValue() / 1000.0d;
      Measure developmentTime = new Measure(seconds, Unit.SECOND);
      roast.getMeasures().put("developmentTime", developmentTime);
      Measure developmentTimeRatio = roastingModel.getDevelopmentTimeRatio();
      roast.getMeasures().put("developmentTimeRatio", developmentTimeRatio);
    }

    // Each channel's cropped curve is rebased so that time 0 is the effective start; the result is
    // put under the channel name.
    for (Channel channel : roastingModel.getChannels()) {
      Double previousValue = null;
      Curve croppedCurve = roastingModel.getCroppedCurve(channel);
      Curve curve = new Curve(croppedCurve.getUnit());
      for (Map.Entry<Long, Double> entry : croppedCurve.entrySet()) {
        // For channels fed by ImfPlcSourceFactory, repeats of the last stored value are skipped:
        // 200.0, 200.0, 201.0 is stored as 200.0, 201.0, keeping the first sample's time.
        if (ImfPlcSourceFactory.class.equals(channel.getSourceFactory())) {
          if (entry.getValue().equals(previousValue)) {
            continue;
          }
        }
        long time = entry.getKey().longValue() - roastingModel.getEffectiveStartDate().getTime();
        curve.put(time, entry.getValue());
        previousValue = entry.getValue();
      }
      roast.getCurves().put(channel.getName(), curve);
    }
    // Comments are copied with times converted by getEffectiveTime, matching the rebased curves.
    for (RoastingComment comment : roastingModel.getCroppedComments()) {
      long time = roastingModel.getEffectiveTime(comment.getTime());
      roast.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
    }

    try {
      try {
        // Listeners get roastingFinalized only when the save succeeds.
        File file = _roastPersister.saveNew(roastingModel.getRoast());
        _log.info("Saved roast to file " + file.getName());
        fireRoastFinalized(roastingModel);
      } catch (Exception e) {
        _log.error("Error persisting finished roast", e);
        String clipboardMessage = "";
        try {
          StringWriter writer = new StringWriter();
          JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
          jsonWriter.write(writer, roast);
          JavaFxUtil.copyToClipboard(writer.toString());
          String m = "\n"
              + Messages.m_("The roasting data has been copied to the system clipboard! Save it to a file to preserve it."); //$NON-NLS-1$
          clipboardMessage = m;
        } catch (Throwable t) {
          _log.error("Error copying roast to clipboard", t);
        }
        publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_(
            "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.") //$NON-NLS-1$
            + clipboardMessage);
      }

    } finally {
    }

    // The between-batch log is switched whether or not the save succeeded.
    switchBetweenBatchLog(appModel, roastingModel);

    return roast;
  }

  /**
   * Closes the current between-batch log at this roast's effective start, keeps or discards it,
   * then installs a fresh log in the AppModel.
   */
  private void switchBetweenBatchLog(final AppModel appModel, RoastingModel roastingModel) {

    UnsavedBetweenBatchLog currentBetweenBatchLog = appModel.getBetweenBatchLog();

    // persist last betweenbatchlog
    if (currentBetweenBatchLog != null) {
      currentBetweenBatchLog.setNextBatchDate(roastingModel.getEffectiveStartDate());
      // A log whose previous and next batch dates coincide spans no time and is discarded without
      // normalizing.
      if (!currentBetweenBatchLog.getPreviousBatchDate().equals(currentBetweenBatchLog.getNextBatchDate())) {
        currentBetweenBatchLog.normalizeCurves();
        // Logs that are empty after normalizing, or longer than 15 × 60 × 1000 = 900,000 ms, are
        // discarded; a save failure is logged and the app carries on.
        if (currentBetweenBatchLog.isEmpty() || currentBetweenBatchLog.getDuration() > 15 * 60 * 1000L) {
          _log.info("Discarding between batch log with duration " + currentBetweenBatchLog.getDuration());
        } else {
          try {
            appModel.getRoastPersister().saveBetweenBatchLog(currentBetweenBatchLog);
          } catch (Exception ex) {
            _log.error("Error saving between batch log", ex);
          }
        }
      } else {
        _log.info("Discarding empty between batch log");
      }
    }

    // The new log starts one second after this roast's effective end, e.g. an end at 600,000 ms
    // gives 601,000 ms.
    Long betweenBatchLogStart = roastingModel.getEffectiveEndDate().getTime() + 1000;

    currentBetweenBatchLog = new UnsavedBetweenBatchLog(roastingModel.getEffectiveStartDate());

    currentBetweenBatchLog.setStartDate(new Date(betweenBatchLogStart));

    appModel.setBetweenBatchLog(currentBetweenBatchLog);

  }

  /**
   * Copies the model's start date and every channel's values into the log, replacing any curve
   * under the same channel name; comments are appended, so calling twice adds them twice.
   */
  public void updateBetweenBatchLog(final BetweenBatchLog betweenBatchLog, BetweenBatchModel betweenBatchModel) {
    betweenBatchLog.setStartDate(betweenBatchModel.getStartDate());

    for (Channel channel : betweenBatchModel.getChannels()) {
      CurveModel model = betweenBatchModel.getCurveModel(channel);
      Curve curve = new Curve(model.getUnit());
      model.getValues().entrySet().stream().forEach((e) -> curve.put(e.getKey(), e.getValue()));
      betweenBatchLog.getCurves().put(channel.getName(), curve);
    }

    betweenBatchLog.getComments().addAll(betweenBatchModel.getComments());
  }

  /**
   * The prediction methods hand their inputs straight to the remote connection, which must already
   * be set.
   */
  public double[] predictCurve(Machine machine, Measure startWeight, Unit temperatureUnit,
      SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
    return _connection.getCurvePrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
  }

  public long[] predictFirstCrack(Machine machine, Measure startWeight, Unit temperatureUnit,
      SortedMap<Long, Double> beanCurve) {
    return _connection.getFirstCrackPrediction(machine, startWeight, temperatureUnit, beanCurve);
  }

  public Double predictFlick(Machine machine, Measure startWeight, Unit temperatureUnit,
      SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
    return _connection.getFlickPrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
  }

  public void addRoastingListener(RoastingListener listener) {
    _roastingListeners.add(listener);
  }

  public void removeRoastingListener(RoastingListener listener) {
    _roastingListeners.remove(listener);
  }

  /**
   * Listeners run one after another on the caller's thread; an exception from one stops the rest
   * from being notified.
   */
  protected void fireRoastStarted(RoastingModel roastingModel) {
    for (RoastingListener listener : _roastingListeners) {
      listener.roastingStarted(roastingModel);
    }
  }

  protected void fireRoastForced(RoastingModel roastingModel) {
    for (RoastingListener listener : _roastingListeners) {
      listener.roastingForced(roastingModel);
    }
  }

  protected void fireRoastAborted(RoastingModel roastingModel) {
    for (RoastingListener listener : _roastingListeners) {
      listener.roastingAborted(roastingModel);
    }
  }

  protected void fireRoastStopped(RoastingModel roastingModel) {
    for (RoastingListener listener : _roastingListeners) {
      listener.roastingStopped(roastingModel);
    }
  }

  protected void fireRoastFinalized(RoastingModel roastingModel) {
    for (RoastingListener listener : _roastingListeners) {
      listener.roastingFinalized(roastingModel);
    }
  }
}
