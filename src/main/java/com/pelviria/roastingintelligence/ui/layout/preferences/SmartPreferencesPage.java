/*
 * Backs the preferences page for curve, first-crack and flick prediction, replay, alert sound and
 * notifications, gas slider reset, and start/end detection of a roast. The constructor loads the
 * component, and initialize wires the bindings that enable, disable and show controls from the
 * shared PreferencesWindowController context. Getters and setters turn widget state into stored
 * values and back: volume 0..1 becomes slider percent, thresholds are stored negative but shown as
 * magnitudes, and -1 means the gas reset is off. Whether an auto-start source exists decides which
 * of two layouts is visible, and the threshold editors are moved into the visible pane. A
 * background service plays a test sound at the page's current repetitions and volume, then puts
 * the sound manager's earlier settings back.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.WebLink;
import com.pelviria.roastingintelligence.ui.components.skin.ValueTrackSliderSkin;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.converter.IntegerStringConverter;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Messages;

public class SmartPreferencesPage extends GridPane implements Initializable {

	/**
	 * Passed to SoundManager.play so the test playback carries its own identifier.
	 */
	public static final String TEST_SOUND_IDENTIFIER = "test-sound-identifier";

	@FXML
	private CheckBox curvePredictionCheckbox;

	@FXML
	private CheckBox firstCrackPredictionCheckbox;

	@FXML
	private CheckBox flickPredictionCheckbox;

	@FXML
	private CheckBox replayEnabledCheckbox;

	@FXML
	private CheckBox smartAlertsCheckbox;

	@FXML
	private CheckBox enableNotificationCheckbox;

	@FXML
	private TextField repetitionsField;

	@FXML
	private Slider volumeSlider;

	@FXML
	private MeasureEditor volumeEditor;

	@FXML
	private Button volumeTestButton;

	@FXML
	private CheckBox resetGasThresholdCheckbox;

	@FXML
	private TextField resetGasThresholdField;

	@FXML
	private Label resetGasThresholdLabel;

	@FXML
	private CheckBox autoDetectionCheckbox;

	@FXML
	private MeasureEditor startThresholdField;

	@FXML
	private MeasureEditor endThresholdField;

	@FXML
	private Button resetThresholdButton;

	@FXML
	private FormComponent alertsSoundRepetitionForm;

	@FXML
	private FormComponent alertsVolumeForm;

	@FXML
	private ToggleGroup autoStartToggleGroup;

	@FXML
	private GridPane smartDetectionAutoStartPanel;

	@FXML
	private VBox smartDetectionNoAutoStartPanel;

	@FXML
	private CheckBox startEndCheckbox;

	@FXML
	private RadioButton autoDetectionRadiobutton;

	@FXML
	private RadioButton autoStartRadiobutton;

	@FXML
	private Text autoStartDescription;

	@FXML
	private WebLink autoStartLink;

	@FXML
	private VBox thresholdFieldNoAutoStartPane;

	@FXML
	private VBox thresholdFieldAutoStartPane;

	/**
	 * True while the context holds an auto-start source factory. It picks which panels are visible
	 * and changes which controls isAutoDetectionEnabled reads.
	 */
	private final BooleanProperty autoStartPossible = new SimpleBooleanProperty(false);

	/**
	 * Service.createTask runs on the JavaFX thread when start is called, so it can change controls
	 * directly. It saves the manager's repetitions and volume, applies the page's values and
	 * starts playback. The task only polls until playback ends, and every end state (succeeded,
	 * cancelled, failed) calls restore.
	 */
	private Service<Void> testSoundService = new Service<Void>() {

		// The sound manager's repetitions and volume from before the test, which restore writes
		// back.
		private int r;
		private double v;

		@Override
		protected Task<Void> createTask() {
			final SoundManager sm = SoundManager.get();
			volumeTestButton.setText(Messages.m_("Stop"));
			repetitionsField.setDisable(true);
			volumeSlider.setDisable(true);
			volumeEditor.setDisable(true);
			r = sm.getRepetitions();
			v = sm.getVolume();
			sm.setRepetitions(getAlarmSoundRepetitions());
			sm.setVolume(getAlarmSoundVolume());
			sm.play(Sound.INFORMATIVE1, TEST_SOUND_IDENTIFIER);
			return new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					// Polls every 100 ms. Cancelling the service interrupts the sleep, which ends
					// the loop.
					while (sm.isPlaying())
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							break;
						}
					return null;
				}
			};
		}

		@Override
		protected void succeeded() {
			// Service callbacks run on the JavaFX thread, so restore may touch the controls.
			restore();
		}

		@Override
		protected void cancelled() {
			restore();
		}

		@Override
		protected void failed() {
			restore();
		}

		private void restore() {
			final SoundManager sm = SoundManager.get();
			// Stopping first silences a test that was cancelled mid-play before the old settings
			// are put back.
			sm.stop();
			sm.setRepetitions(r);
			sm.setVolume(v);
			volumeTestButton.setText(Messages.m_("Test"));
			repetitionsField.setDisable(false);
			volumeSlider.setDisable(false);
			volumeEditor.setDisable(false);
		}
	};

	public SmartPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Unchecking first-crack prediction also clears flick prediction, which the binding below
		// disables whenever first crack is off.
		firstCrackPredictionCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				flickPredictionCheckbox.setSelected(false);
			}
		});
		// The caption is split around the placeholder so the seconds field sits between checkbox text and label
		String[] resetText = Messages.m_("Reset profile slider controls settings at end of roast cycle after {0} seconds").split("\\{0\\}");
		resetGasThresholdCheckbox.setText(resetText[0]);
		// When a translation has no placeholder, split yields one part and the trailing label is
		// left empty.
		resetGasThresholdLabel.setText((resetText.length > 1) ? resetText[1] : "");
		resetGasThresholdField.setTextFormatter(new TextFormatter<Integer>(new IntegerStringConverter()));
		startThresholdField.enableUnitValueCoupling(true);
		endThresholdField.enableUnitValueCoupling(true);
		final PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
		// Flick is disabled if the page is partially disabled, first-crack prediction is off, or
		// the context says flick prediction is not possible.
		flickPredictionCheckboxDisabledProperty().bind(context.partiallyDisabledProperty().or(firstCrackPredictionCheckboxSelectedProperty().not()).or(context.flickPredictionPossibleProperty().not()));
		autoStartPossible.bind(context.autoStartSourceFactoryProperty().isNotNull());
		// With auto-start possible, detection counts as off unless both the start/end checkbox and
		// the detection radio button are selected. Without it, detection is off unless the
		// standalone checkbox is selected. Example: auto-start possible, start/end checked,
		// auto-start radio chosen gives disabled = true.
		BooleanBinding autoDetectionDisabled = autoStartPossible.and(autoDetectionRadiobutton.selectedProperty().not().or(startEndCheckbox.selectedProperty().not())).or(autoStartPossible.not().and(autoDetectionCheckbox.selectedProperty().not()));
		startThresholdField.disableProperty().bind(context.partiallyDisabledProperty().or(autoDetectionDisabled));
		startThresholdFieldUnitProperty().bind(context.temperatureUnitProperty());
		endThresholdFieldDisabledProperty().bind(context.partiallyDisabledProperty().or(autoDetectionDisabled));
		endThresholdFieldUnitProperty().bind(context.temperatureUnitProperty());
		// These bindings recompute only when the editor value changes. They compare the editor's
		// input text with the default text for the current unit.
		BooleanBinding startThresholdUnchanged = Bindings.createBooleanBinding(this::compareStartThresholds, startThresholdFieldValueProperty());
		BooleanBinding endThresholdUnchanged = Bindings.createBooleanBinding(this::compareEndThresholds, endThresholdFieldValueProperty());
		// The reset button is enabled only while detection is active and at least one threshold
		// differs from its default.
		resetThresholdButtonDisabledProperty().bind(context.partiallyDisabledProperty().or(autoDetectionDisabled).or(Bindings.and(startThresholdUnchanged, endThresholdUnchanged)));
		autoStartRadiobutton.disableProperty().bind(context.partiallyDisabledProperty().or(startEndCheckbox.selectedProperty().not()));
		autoDetectionRadiobutton.disableProperty().bind(context.partiallyDisabledProperty().or(startEndCheckbox.selectedProperty().not()));
		// The listener switches panes and fills the captions with the factory as message argument.
		// The link is shown only when that argument leaves the description text the same as the
		// message without it.
		context.autoStartSourceFactoryProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				showAutoStartPane();
				autoStartRadiobutton.setText(Messages.m_(Messages.AUTO_START_CAPTION, newValue));
				String caption = Messages.m_(Messages.AUTO_START_DESCRIPTION, newValue);
				autoStartLink.setVisible(caption.equals(Messages.m_(Messages.AUTO_START_DESCRIPTION)));
				autoStartDescription.setText(caption);
			} else
				showNoAutoStartPane();
		});
		// The listener fires only on later changes, so the current state is applied once here.
		if (context.getAutoStartSourceFactory() == null)
			showNoAutoStartPane();
		else
			showAutoStartPane();
		// Managed is bound together with visible so the hidden panel also gives up its layout
		// space.
		smartDetectionAutoStartPanel.managedProperty().bind(autoStartPossible);
		smartDetectionAutoStartPanel.visibleProperty().bind(autoStartPossible);
		thresholdFieldAutoStartPane.managedProperty().bind(autoStartPossible);
		thresholdFieldAutoStartPane.visibleProperty().bind(autoStartPossible);
		smartDetectionNoAutoStartPanel.managedProperty().bind(autoStartPossible.not());
		smartDetectionNoAutoStartPanel.visibleProperty().bind(autoStartPossible.not());
		thresholdFieldNoAutoStartPane.managedProperty().bind(autoStartPossible.not());
		thresholdFieldNoAutoStartPane.visibleProperty().bind(autoStartPossible.not());
		// The formatter starts at 1, and the listener resets null or values below 1 to 1, so the
		// Integer cast in getAlarmSoundRepetitions never meets null. Example: typing 0 commits 1.
		TextFormatter<Integer> tf = new TextFormatter<>(new IntegerStringConverter(), 1);
		tf.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null || newValue < 1)
				tf.setValue(1);
		});
		repetitionsField.setTextFormatter(tf);
		// Enter is consumed here so its action event goes no further than the field.
		repetitionsField.setOnAction(e -> e.consume());
		volumeSlider.setMin(0d);
		volumeSlider.setMax(100d);
		volumeSlider.setValue(50d);
		// The slider works in percent 0..100, and getAlarmSoundVolume divides by 100.
		volumeSlider.setSkin(new ValueTrackSliderSkin(volumeSlider));
		volumeEditor.getInput().setOnAction(e -> e.consume());
		volumeEditor.setFractionEnabled(false);
		volumeEditor.setUnit(Unit.PERCENT);
		// The bidirectional binding keeps editor and slider in step. The listener clamps typed
		// values into the slider range, e.g. 150 becomes 100 and -5 becomes 0.
		volumeEditor.valueProperty().bindBidirectional(volumeSlider.valueProperty());
		volumeEditor.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.doubleValue() < volumeSlider.getMin())
				volumeEditor.setValue(volumeSlider.getMin());
			if (newValue.doubleValue() > volumeSlider.getMax())
				volumeEditor.setValue(volumeSlider.getMax());
		});
		PreferencesWindowController.addTitleArrow(alertsSoundRepetitionForm);
		PreferencesWindowController.addTitleArrow(alertsVolumeForm);
	}

	public void showNoAutoStartPane() {
		// Moves the threshold controls into the pane for the no-auto-start layout, so only the
		// visible pane holds them. showAutoStartPane does the reverse.
		thresholdFieldNoAutoStartPane.getChildren().addAll(thresholdFieldAutoStartPane.getChildren());
		thresholdFieldAutoStartPane.getChildren().clear();
	}

	public void showAutoStartPane() {
		thresholdFieldAutoStartPane.getChildren().addAll(thresholdFieldNoAutoStartPane.getChildren());
		thresholdFieldNoAutoStartPane.getChildren().clear();
	}

	@FXML
	public void resetThresholds() {
		// The defaults come back as integer text in the current temperature unit, and the setters
		// store their absolute value.
		setStartThreshold(Integer.parseInt(getStartThresholdDefaultText()));
		setEndThreshold(Integer.parseInt(getEndThresholdDefaultText()));
	}

	@FXML
	public void enableSmartAlerts() {
		// Turning sound alerts off also cancels a test sound that is playing.
		if (!smartAlertsCheckbox.isSelected()) {
			if (testSoundService.isRunning())
				testSoundService.cancel();
		}
	}

	@FXML
	public synchronized void testVolume() {
		// The button toggles between Test and Stop. reset is needed before start because a Service
		// can only be started from the READY state.
		if (testSoundService.isRunning())
			testSoundService.cancel();
		else {
			testSoundService.reset();
			testSoundService.start();
		}
	}

	public int getAlarmSoundRepetitions() {
		return (Integer) repetitionsField.getTextFormatter().getValue();
	}

	/**
	 * Values below 1 are raised to 1, the same floor the formatter listener enforces.
	 */
	@SuppressWarnings("unchecked")
	public void setAlarmSoundRepetitions(int repetitions) {
		((TextFormatter<Integer>) repetitionsField.getTextFormatter()).setValue(Math.max(1, repetitions));
	}

	public double getAlarmSoundVolume() {
		// Example: slider 50 gives 0.5.
		return volumeSlider.getValue() / 100d;
	}

	public void setAlarmSoundVolume(double volume) {
		// Clamps to 0..1, scales to percent and truncates: 0.257 gives 25, and 1.4 gives 100.
		volumeSlider.setValue((int) (Math.min(1.0, Math.max(0.0, volume)) * 100));
	}

	public boolean isCurvePredictionEnabled() {
		return curvePredictionCheckbox.isSelected();
	}

	public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
		curvePredictionCheckbox.setSelected(curvePredictionEnabled);
	}

	public ReadOnlyBooleanProperty firstCrackPredictionCheckboxSelectedProperty() {
		return firstCrackPredictionCheckbox.selectedProperty();
	}

	public boolean isFirstCrackPredictionEnabled() {
		return firstCrackPredictionCheckbox.isSelected();
	}

	public void setFirstCrackEnabled(boolean firstCrackPredictionEnabled) {
		this.firstCrackPredictionCheckbox.setSelected(firstCrackPredictionEnabled);
	}

	public boolean isFlickPredictionEnabled() {
		return flickPredictionCheckbox.isSelected();
	}

	public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
		this.flickPredictionCheckbox.setSelected(flickPredictionEnabled);
	}

	public boolean isReplayEnabled() {
		return replayEnabledCheckbox.isSelected();
	}

	public void setReplayEnabled(boolean replayEnabled) {
		this.replayEnabledCheckbox.setSelected(replayEnabled);
	}

	public boolean isSoundAlarmOnEventsEnabled() {
		return smartAlertsCheckbox.isSelected();
	}

	public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
		this.smartAlertsCheckbox.setSelected(soundAlarmOnEventsEnabled);
	}

	public boolean isAlarmsToastNotificationEnabled() {
		return enableNotificationCheckbox.isSelected();
	}

	public void setAlarmsToastNotificationEnabled(boolean enabled) {
		this.enableNotificationCheckbox.setSelected(enabled);
	}

	public int getResetGasThreshold() {
		Integer value = (Integer) resetGasThresholdField.getTextFormatter().getValue();
		// Returns -1 when the checkbox is off or the field holds no integer. 0 is a valid enabled
		// value.
		return (resetGasThresholdCheckbox.isSelected() && value != null) ? value : -1;
	}

	public void setResetGasThreshold(int resetGasThreshold) {
		// Any negative input turns the feature off and writes "-1" into the field.
		if (resetGasThreshold >= 0) {
			resetGasThresholdCheckbox.setSelected(true);
			resetGasThresholdField.setText(String.valueOf(resetGasThreshold));
		} else {
			resetGasThresholdCheckbox.setSelected(false);
			resetGasThresholdField.setText(String.valueOf(-1));
		}
	}

	public boolean isAutoDetectionEnabled() {
		// Without auto-start only the standalone checkbox counts. With it, the start/end checkbox
		// must be on, and then the detection radio or, failing that, the standalone checkbox
		// decides.
		if (!autoStartPossible.getValue())
			return autoDetectionCheckbox.isSelected();
		else {
			if (!startEndCheckbox.isSelected())
				return false;
			if (autoDetectionRadiobutton.isSelected())
				return true;
			else
				return autoDetectionCheckbox.isSelected();
		}
	}

	public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
		// All three controls are set so that either layout reports the same result.
		this.startEndCheckbox.setSelected(autoDetectionEnabled);
		this.autoDetectionRadiobutton.setSelected(autoDetectionEnabled);
		this.autoDetectionCheckbox.setSelected(autoDetectionEnabled);
	}

	public boolean isAutoStartEnabled() {
		return startEndCheckbox.isSelected() && autoStartRadiobutton.isSelected();
	}

	public void setAutoStartEnabled(boolean autoStartEnabled) {
		// The start/end checkbox stays on if detection is already enabled. Calling
		// setAutoDetectionEnabled first matters, since calling it afterwards overwrites this
		// checkbox.
		startEndCheckbox.setSelected((autoStartEnabled) || isAutoDetectionEnabled());
		autoStartRadiobutton.setSelected(autoStartEnabled);
	}

	// Thresholds are temperature drops: the field shows the magnitude, the value is negative
	public int getStartThreshold() {
		// Example: an editor showing 5 gives -5.
		return -startThresholdField.getValue().intValue();
	}

	public void setStartThreshold(int autoDetectionStartThreshold) {
		// The absolute value means either sign shows as a positive drop.
		startThresholdField.setValue(Math.abs(autoDetectionStartThreshold));
	}

	public int getEndThreshold() {
		return -endThresholdField.getValue().intValue();
	}

	public void setEndThreshold(int autoDetectionEndThreshold) {
		endThresholdField.setValue(Math.abs(autoDetectionEndThreshold));
	}

	public boolean compareStartThresholds() {
		String stdt = getStartThresholdDefaultText();
		// A plain text comparison, so a missing default counts as changed.
		return (stdt != null) && stdt.equals(startThresholdField.getInput().getText());
	}

	public boolean compareEndThresholds() {
		String etdt = getEndThresholdDefaultText();
		return (etdt != null) && etdt.equals(endThresholdField.getInput().getText());
	}

	public ReadOnlyBooleanProperty autoDetectionCheckboxSelectedProperty() {
		return this.autoDetectionCheckbox.selectedProperty();
	}

	public BooleanProperty flickPredictionCheckboxDisabledProperty() {
		return this.flickPredictionCheckbox.disableProperty();
	}

	public BooleanProperty resetThresholdButtonDisabledProperty() {
		return this.resetThresholdButton.disableProperty();
	}

	public BooleanProperty startThresholdFieldDisabledProperty() {
		return this.startThresholdField.disableProperty();
	}

	public ObjectProperty<Unit> startThresholdFieldUnitProperty() {
		return this.startThresholdField.unitProperty();
	}

	public ObjectProperty<Number> startThresholdFieldValueProperty() {
		return this.startThresholdField.valueProperty();
	}

	public BooleanProperty endThresholdFieldDisabledProperty() {
		return this.endThresholdField.disableProperty();
	}

	public ObjectProperty<Unit> endThresholdFieldUnitProperty() {
		return this.endThresholdField.unitProperty();
	}

	public ObjectProperty<Number> endThresholdFieldValueProperty() {
		return this.endThresholdField.valueProperty();
	}

	private String getStartThresholdDefaultText() {
		BigDecimal startThreshold = Defaults.TEMPERATURE_DROP_START;
		// The default is converted from Celsius with fromRelative only when the Units page selects
		// Fahrenheit. It is then rounded half-even to an integer and made positive (2.5 rounds to
		// 2, 3.5 to 4).
		if (Unit.FAHRENHEIT.equals(PreferencesWindowController.Context.get().getPage(UnitsPreferencesPage.class).getTemperatureUnit()))
			startThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_START, Unit.CELSIUS);
		return startThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}

	private String getEndThresholdDefaultText() {
		// Same conversion and rounding as the start default, applied to the end drop.
		BigDecimal endThreshold = Defaults.TEMPERATURE_DROP_END;
		if (Unit.FAHRENHEIT.equals(PreferencesWindowController.Context.get().getPage(UnitsPreferencesPage.class).getTemperatureUnit()))
			endThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_END, Unit.CELSIUS);
		return endThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}
}
