/*
 * Form for editing one alarm: initialize sets up the trigger, phase and sound selectors, init
 * copies an existing alarm into the fields, and captureEditedAlarm builds a new Alarm from them.
 * The chosen trigger decides which sub-forms updateEditorsVisibility shows: measure triggers show
 * a target value and direction, other event triggers a time offset and direction, and the time
 * trigger an absolute time and phase. The alarm passed to init is kept and read when capturing, so
 * init must be called before captureEditedAlarm. A background service plays the selected sound for
 * testing and restores the button icon when playback ends or is cancelled.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

public class AlarmEditor extends GridPane implements Initializable {

  /**
   * Draws only a top border (width 1px 0 0 0). It is applied to the first event trigger and to
   * time so the trigger list shows separators between the measure, event and time groups.
   */
  private static final String BORDER_STYLE = ""
      + "-fx-border-style: solid;"
      + " -fx-border-width: 1px 0 0 0;"
      + " -fx-border-color: -fx-color-neutral-30";

  private static final String UNKNOWN_ALARM_TYPE = "Unknown alarm type: ";

  @FXML
  private ToggleGroup eventDirectionToggleGroup;
  @FXML
  private ComboBox<String> triggerSelector;
  @FXML
  private ComboBox<AlarmTriggeringPhase> phaseSelector;
  @FXML
  private VBox editorsBox;
  @FXML
  private FormComponent measureForm;
  @FXML
  private MeasureEditor targetValue;
  @FXML
  private FormComponent eventForm;
  @FXML
  private TimeEditor offsetValue;
  @FXML
  private Label offsetDirectionLabel;
  @FXML
  private FormComponent timeForm;
  @FXML
  private TimeEditor timeValue;
  @FXML
  private FormComponent phaseForm;
  @FXML
  private FormComponent behaviorForm;
  @FXML
  private CheckBox visualFeedbackEnabler;
  @FXML
  private ColorPicker colorPicker;
  @FXML
  private CheckBox audioFeedbackEnabler;
  @FXML
  private ComboBox<Sound> soundSelector;
  @FXML
  private Button soundTestButton;
  @FXML
  private Button cancelButton;
  @FXML
  private Button saveButton;
  @FXML
  private FormComponent measureFormButtonsBar;
  @FXML
  private RadioToggleButton toggleButtonMeasureAbove;
  @FXML
  private RadioToggleButton toggleButtonMeasureBelow;
  @FXML
  private RadioToggleButton toggleButtonMeasureBoth;
  @FXML
  private FormComponent eventFormButtonsBar;
  @FXML
  private RadioToggleButton toggleButtonEventBefore;
  @FXML
  private RadioToggleButton toggleButtonEventAfter;
  @FXML
  private RadioToggleButton toggleButtonEventBoth;

  private final Log log = LogFactory.getLog(AlarmEditor.class);

  /**
   * Alarm given to init. captureEditedAlarm compares the chosen trigger with its trigger and
   * carries over its id.
   */
  private Alarm alarm;

  /**
   * createTask runs on the JavaFX thread when the service starts, so it switches the button to the
   * stop icon and starts playback there. The returned task then only polls every 100 ms until the
   * sound stops. Success, cancel and failure all stop the sound and restore the start icon.
   */
  private Service<Void> testSoundService = new Service<>() {

    protected Task<Void> createTask() {

      AlarmEditor.this.soundTestButton.setGraphic(Icon.STOP.load());
      SoundManager.get().play(AlarmEditor.this.soundSelector.getValue());

      return new Task<>() {
        @Override
        protected Void call() throws Exception {
          while (SoundManager.get().isPlaying()) {
            Thread.sleep(100);
          }
          return null;
        }
      };
    }

    protected void succeeded() {
      restore();
    }

    protected void cancelled() {
      restore();
    }

    protected void failed() {
      restore();
    }

    private void restore() {
      SoundManager.get().stop();
      AlarmEditor.this.soundTestButton.setGraphic(Icon.START.load());
    }
  };

  /** Constructs an alarm editor component.*/
  public AlarmEditor() {
    JavaFxUtil.loadComponent(this);
  }

  @FXML
  public void updateEditors(ActionEvent e) {
    String selectedItem = triggerSelector.getValue();
    updateEditorsVisibility(Alarm.typeFromTrigger(selectedItem), selectedItem);
  }

  @FXML
  public synchronized void testSound(ActionEvent e) {
    // Acts as a play/stop toggle: a running test is cancelled. Otherwise the service is reset
    // first, because a Service can only be started again from the READY state.
    if (testSoundService.isRunning()) {
      testSoundService.cancel();
    } else {
      testSoundService.reset();
      testSoundService.start();
    }
  }

  @FXML
  public void toggleAudioFeedback(ActionEvent e) {
    // Unchecking audio feedback also stops a sound test in progress.
    if (!audioFeedbackEnabler.isSelected()) {
      stopAudioFeedback(e);
    }
  }

  @FXML
  public void stopAudioFeedback(ActionEvent e) {
    if (testSoundService.isRunning()) {
      testSoundService.cancel();
    }
  }

  public Button getCancelButton() {
    return cancelButton;
  }

  public Button getSaveButton() {
    return saveButton;
  }

  /** Initializes the editor for a given alarm.*/
  public void init(Alarm alarm) {
    this.alarm = alarm;

    offsetValue.getInput().setAlignment(Pos.CENTER_RIGHT);

    // The trigger is set before the measure because the trigger listener installed in initialize
    // replaces the target unit with the measure's default unit, so the alarm's own measure is
    // applied last.
    triggerSelector.setValue(alarm.getTrigger());
    phaseSelector.setValue(alarm.getTriggeringPhase());
    targetValue.setMeasure(alarm.getTargetMeasure());
    offsetValue.setValue(alarm.getTimeOffset());
    timeValue.setValue(alarm.getTimeReference());

    updateEditorsVisibility(alarm.getType(), alarm.getTrigger());

    if (alarm.getAudibleFeedback() != null) {
      audioFeedbackEnabler.setSelected(true);
      soundSelector.setValue(alarm.getAudibleFeedback());
    } else {
      audioFeedbackEnabler.setSelected(false);
      // Preselected so a sound is already chosen if audio feedback is switched on later.
      soundSelector.setValue(Sound.LEGACY); // Select Legacy as default
    }

    visualFeedbackEnabler.setSelected(alarm.isVisualFeedback());

    colorPicker.setValue(JavaFxUtil.colorFromAwt(alarm.getVisualFeedbackColor()));
    // Both toggle sets are fired whatever the alarm type, so switching trigger type later keeps
    // the same direction: HIGHER maps to above and after, LOWER to below and before, anything else
    // to both. getMeasureDirection and getEventDirection invert this mapping.
    switch (alarm.getTargetDirection()) {
      case HIGHER:
        toggleButtonMeasureAbove.fire();
        toggleButtonEventAfter.fire();
        break;
      case LOWER:
        toggleButtonMeasureBelow.fire();
        toggleButtonEventBefore.fire();
        break;
      default:
        toggleButtonMeasureBoth.fire();
        toggleButtonEventBoth.fire();
        break;
    }
    // Refreshed directly as well as through the toggle group listener, so the label is right even
    // when firing did not change the selection.
    updateOffsetDirectionLabel();
  }

  private void updateOffsetDirectionLabel() {
    // Sign shown before the offset: + for after the event, - for before, ± when neither is
    // selected.
    String directionSign = "±";
    if (toggleButtonEventAfter.isSelected()) {
      directionSign = "+";
    } else if (toggleButtonEventBefore.isSelected()) {
      directionSign = "-";
    }
    offsetDirectionLabel.setText(directionSign);
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {

    // Items are all measures, then all events, then time. The separator styles below rely on this
    // grouping.
    ObservableList<String> items = FXCollections.observableArrayList();
    items.addAll(Alarm.MEASURES);
    items.addAll(Alarm.EVENTS);
    items.add("time");

    // Each cell shows the translated visual name of its trigger. The style map puts a top border
    // on the first event and on time, so Alarm.EVENTS must be non-empty, and because Map.of
    // rejects duplicate keys its first entry must not be time.
    Callback<ListView<String>, ListCell<String>> triggerCellFactory =
        listView -> new TranslatedListCell<String>() {
          @Override
          protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null) {
              setText(Messages.m_(Alarm.getTriggerVisualName(item)));
            }
          }
        }.withStyles(Map.of(
            Alarm.EVENTS.get(0), BORDER_STYLE,
            "time", BORDER_STYLE
        ));

    triggerSelector.setCellFactory(triggerCellFactory);
    // The factory ignores its ListView argument, so calling it with null yields the cell used for
    // the closed combo box.
    triggerSelector.setButtonCell(triggerCellFactory.call(null));
    triggerSelector.setItems(items);

    // Wraps the default converter so the displayed text is translated while fromString passes
    // through unchanged.
    StringConverter<String> factoryConverter = triggerSelector.getConverter();
    triggerSelector.setConverter(new StringConverter<>() {
      public String toString(String object) {
        return Messages.m_(factoryConverter.toString(object));
      }

      public String fromString(String string) {
        return factoryConverter.fromString(string);
      }
    });

    // Switching to a different measure trigger resets the target unit to that measure's default
    // unit. Event and time triggers leave it untouched.
    triggerSelector.valueProperty().addListener((observable, oldValue, newValue) -> {
      String oldTrigger = oldValue;
      String newTrigger = newValue;
      if (Alarm.MEASURES.contains(newTrigger) && !newTrigger.equals(oldTrigger)) {
        targetValue.setUnit(Measures.getDefaultMeasureUnits().get(newTrigger));
      }
    });

    // True when a value is set that matches no list item (selected index -1), such as a trigger
    // missing from the list. The editors, behaviour form and save button are then disabled. A null
    // value leaves them enabled.
    BooleanBinding disableBinding = Bindings.createBooleanBinding(
        () -> triggerSelector.getValue() != null
            && triggerSelector.getSelectionModel().getSelectedIndex() == -1,
        triggerSelector.valueProperty(),
        triggerSelector.getSelectionModel().selectedIndexProperty());

    editorsBox.disableProperty().bind(disableBinding);
    behaviorForm.disableProperty().bind(disableBinding);
    saveButton.disableProperty().bind(disableBinding);

    Callback<ListView<AlarmTriggeringPhase>, ListCell<AlarmTriggeringPhase>> phaseCellFactory =
        listView -> new ListCell<>() {
          // Empty cells get null text and graphic, so reused cells never show a stale phase name.
          protected void updateItem(AlarmTriggeringPhase item, boolean empty) {
            super.updateItem(item, empty);
            setText(item != null ? Messages.m_(item.name()) : null);
            setGraphic(null);
          }
        };

    phaseSelector.setCellFactory(phaseCellFactory);
    phaseSelector.setButtonCell(phaseCellFactory.call(null));
    phaseSelector.setItems(FXCollections.observableArrayList(AlarmTriggeringPhase.values()));

    JavaFxUtil.bindStyleToColor("-fx-background-color",
        colorPicker.styleProperty(), colorPicker.valueProperty());

    Callback<ListView<Sound>, ListCell<Sound>> soundCellFactory =
        listView -> new ListCell<>() {
          protected void updateItem(Sound item, boolean empty) {
            super.updateItem(item, empty);
            setText(item != null ? Messages.m_(item.getSoundName()) : null);
            setGraphic(null);
          }
        };

    soundSelector.setCellFactory(soundCellFactory);
    soundSelector.setButtonCell(soundCellFactory.call(null));
    soundSelector.setItems(FXCollections.observableArrayList(Sound.values()));

    eventDirectionToggleGroup.selectedToggleProperty()
        .addListener((observable, oldValue, newValue) -> updateOffsetDirectionLabel());

    // Hgrow ALWAYS lets the direction buttons stretch to share the bar's width when their parent
    // is an HBox.
    measureFormButtonsBar.getNodes()
        .forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
    eventFormButtonsBar.getNodes()
        .forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
  }

  /** Updates the UI depending on the trigger type.*/
  public void updateEditorsVisibility(AlarmType type, String trigger) {
    // For EVENT_BASED, time shows the absolute time and phase forms, and any other event shows the
    // offset form without phase. MEASURE_BASED shows the measure and phase forms. Focus then moves
    // to the input of the visible form after a 333 ms delay through PlatfromScheduler. An unknown
    // type is only logged and leaves visibility unchanged.
    switch (type) {
      case EVENT_BASED:
        boolean timeTrigger = "time".equals(trigger);
        eventForm.setVisible(!timeTrigger);
        timeForm.setVisible(timeTrigger);
        measureForm.setVisible(false);
        phaseForm.setVisible(timeTrigger);
        if (timeTrigger) {
          PlatfromScheduler.schedule(timeValue.getInput()::requestFocus, 333,
              TimeUnit.MILLISECONDS);
        } else {
          PlatfromScheduler.schedule(offsetValue.getInput()::requestFocus, 333,
              TimeUnit.MILLISECONDS);
        }
        break;
      case MEASURE_BASED:
        measureForm.setVisible(true);
        eventForm.setVisible(false);
        timeForm.setVisible(false);
        phaseForm.setVisible(true);
        PlatfromScheduler.schedule(targetValue.getInput()::requestFocus, 333,
            TimeUnit.MILLISECONDS);
        break;
      default:
        log.error(UNKNOWN_ALARM_TYPE + type);
    }
  }

  /** Constructs and returns a new alarm instance based on the editor input fields. */
  public Alarm captureEditedAlarm() {
    // The feedback settings are read once and passed on. The sound becomes null when audio
    // feedback is unchecked, even though a sound stays selected. An unchanged trigger starts from
    // a builder seeded with the original alarm, while a new trigger starts a fresh builder that
    // keeps only the original id.
    Alarm editedAlarm = null;
    Sound audioFeedback = audioFeedbackEnabler.isSelected() ? soundSelector.getValue() : null;
    boolean visualFeedback = visualFeedbackEnabler.isSelected();
    java.awt.Color visualFeedbackColor = JavaFxUtil.colorToAwt(colorPicker.getValue());
    String trigger = triggerSelector.getValue();
    if (trigger.equals(alarm.getTrigger())) {
      editedAlarm = captureSameTriggerAlarm(trigger, audioFeedback, visualFeedback,
          visualFeedbackColor);
    } else {
      editedAlarm = captureDifferentTriggerAlarm(trigger, audioFeedback, visualFeedback,
          visualFeedbackColor);
    }
    return editedAlarm;
  }

  private Alarm captureSameTriggerAlarm(String trigger, Sound audioFeedback,
                                        boolean visualFeedback, java.awt.Color visualFeedbackColor) {
    // Only the fields for the current type are set below. A time trigger sets just the time
    // reference, so offset and direction are not taken from the form.
    Alarm.AlarmBuilder builder = Alarm.alarmBuilder(alarm, phaseSelector.getValue(), true)
        .withAudibleFeedback(audioFeedback)
        .withVisualFeedback(visualFeedback)
        .withVisualFeedbackColor(visualFeedbackColor);
    AlarmType type = Alarm.typeFromTrigger(trigger);
    switch (type) {
      case EVENT_BASED:
        if ("time".equals(trigger)) {
          builder.withTimeReference(timeValue.getValue());
        } else {
          builder.withTimeOffset(offsetValue.getValue().longValue());
          builder.withTargetDirection(getEventDirection());
        }
        break;
      case MEASURE_BASED:
        builder.withTargetMeasure(targetValue.getMeasure());
        builder.withTargetDirection(getMeasureDirection());
        break;
      default:
        log.error(UNKNOWN_ALARM_TYPE + type);
    }
    return builder.build();
  }

  private Alarm captureDifferentTriggerAlarm(String trigger, Sound audioFeedback,
                                             boolean visualFeedback, java.awt.Color visualFeedbackColor) {
    // Builds from scratch with the type's own builder and carries over only the original id, so
    // settings from the old trigger type are not reused. An unknown type is logged and yields
    // null, which captureEditedAlarm returns as is.
    AlarmType type = Alarm.typeFromTrigger(trigger);
    switch (type) {
      case EVENT_BASED:
        Alarm.AlarmBuilder builder = Alarm.eventAlarmBuilder(phaseSelector.getValue(), trigger)
            .withId(alarm.getId())
            .withAudibleFeedback(audioFeedback)
            .withVisualFeedback(visualFeedback)
            .withVisualFeedbackColor(visualFeedbackColor);
        if ("time".equals(trigger)) {
          builder.withTimeReference(timeValue.getValue());
        } else {
          builder.withTimeOffset(offsetValue.getValue().longValue());
          builder.withTargetDirection(getEventDirection());
        }
        return builder.build();
      case MEASURE_BASED:
        return Alarm.measureAlarmBuilder(phaseSelector.getValue(), trigger,
            targetValue.getMeasure())
            .withId(alarm.getId())
            .withTargetDirection(getMeasureDirection())
            .withAudibleFeedback(audioFeedback)
            .withVisualFeedback(visualFeedback)
            .withVisualFeedbackColor(visualFeedbackColor)
            .build();
      default:
        log.error(UNKNOWN_ALARM_TYPE + type);
        return null;
    }
  }

  /**
   * Above wins over below if both report selected. With neither, as when both is chosen, the
   * result is ANY.
   */
  private AlarmTargetDirection getMeasureDirection() {
    if (toggleButtonMeasureAbove.isSelected()) {
      return AlarmTargetDirection.HIGHER;
    }

    if (toggleButtonMeasureBelow.isSelected()) {
      return AlarmTargetDirection.LOWER;
    }

    return AlarmTargetDirection.ANY;
  }

  private AlarmTargetDirection getEventDirection() {
    if (toggleButtonEventAfter.isSelected()) {
      return AlarmTargetDirection.HIGHER;
    }

    if (toggleButtonEventBefore.isSelected()) {
      return AlarmTargetDirection.LOWER;
    }

    return AlarmTargetDirection.ANY;
  }


}
