/*
 * A JavaFX panel for setting one writable device measurement. It offers a snapping integer slider,
 * quick-select value buttons, plus/minus buttons and an optional auto-mode toggle. setSource must
 * be called once: it binds the reader-writer, builds the range and buttons, and starts sending
 * slider changes to the device. User changes go through writeToDevice, which debounces them and
 * writes only the last value. Device values arrive through processControlValue and processValue
 * and are applied with isUserInput cleared, so they are not written back. While a write is
 * pending, incoming control values are ignored until one matches the requested value.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DoubleFunctionBinding;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSlider extends VBox implements Initializable, SettingsListener {
	private static final Log log = LogFactory.getLog(ControlSlider.class);
	
	/**
	 * setSource replaces this with the number followed by the unit text, doubling any '%' so
	 * String.format prints it literally; with the default, 50 formats as "50%".
	 */
	private String pattern = "%d%%";

	@FXML private Slider slider;
	@FXML private VBox sliderButtonWrapperLeft;
	@FXML private VBox sliderButtonWrapperRight;
	@FXML private Button plusButton;
	@FXML private Button minusButton;
	@FXML private Label titleLabel;
	@FXML private VBox controllingPanel;
	@FXML private ToggleSwitch autoModeToggle;
	
	/**
	 * Set on the FX thread by settingsChanged; true only when the channel is active and the source
	 * lists this measurement as configured.
	 */
	private final BooleanProperty configured = new SimpleBooleanProperty(false);

	private MeasurementReaderWriter measurementReaderWriter;
	private final StringProperty measurement = new SimpleStringProperty();
	/**
	 * True from a user change until the device reports the same rounded value; while true,
	 * processControlValue drops incoming values.
	 */
	private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false);
	/**
	 * Cleared briefly while code sets the slider or toggle, so their listeners skip the device
	 * write; each listener's getAndSet(true) consumes the flag and re-arms it.
	 */
	private final AtomicBoolean isUserInput = new AtomicBoolean(true);
	/**
	 * Rounded value most recently requested by the user; read when the debounce pause finishes and
	 * compared against incoming control values.
	 */
	private BigDecimal pendingValueToWrite = null;
	
	private final StringProperty valueAsString = new SimpleStringProperty();
		
	private final SimpleBooleanProperty autoModePossible = new SimpleBooleanProperty(false);
	
	/**
	 * Restarted on every change, so a write happens only after one second without further changes.
	 */
	private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1.0));
	
	private final List<SliderButton> sliderButtons = new ArrayList<>();
	
	public ControlSlider() {
		JavaFxUtil.loadComponent(this);
	}

	public MeasurementReaderWriter getSource() {
		return measurementReaderWriter;
	}

	/**
	 * Precondition: call once; a second call throws because the source is already set. The slider
	 * listener is registered here, so value changes made before this call are not written.
	 */
	public void setSource(final MeasurementReaderWriter source, final String measurement, Unit unit) {
		if (measurementReaderWriter != null) {
			throw new IllegalStateException("Control already initialized!");
		}
		
		measurementReaderWriter = source;
		this.measurement.set(measurement);
		// Percent gets no space, giving "%d%%"; any other unit gets a space between the number and
		// its message text.
		pattern = "%d" + (Unit.PERCENT.equals(unit) ? "" : " ") + (Messages.m_(unit)).replace("%", "%%");

		// Bounds are truncated to int, since the slider works in whole steps of 1.
		init(source.getMinValue(measurement).intValue(), source.getMaxValue(measurement).intValue());
		
		slider.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
			writeToDevice(newValue);
			highlightButtons(newValue);
		});
		
		// The title message key is the measurement name with "Control" removed; the icon is chosen
		// by name prefix and defaults to airflow.
		titleLabel.setText(Messages.m_(measurement.replaceAll("Control", "")));
		
		if (measurement.startsWith("gas")) {
			titleLabel.setGraphic(Icon.GAS.load());
		} else if (measurement.startsWith("drumSpeed")) {
			titleLabel.setGraphic(Icon.DRUM_SPEED.load());
		} else {
			titleLabel.setGraphic(Icon.AIRFLOW.load());
		}
	}
	
	public String getMeasurement() {
		return measurement.get();
	}
	
	public StringProperty measurementProperty() {
		return measurement;
	}

	@Override
	public void initialize(URL location, final ResourceBundle resources) {
		// A hidden control stops taking layout space.
		this.managedProperty().bind(this.visibleProperty());
		plusButton.setGraphic(Icon.ADD.load());
		minusButton.setGraphic(Icon.REMOVE.load());
	
		autoModeToggle.visibleProperty().bind(autoModePossible);
		autoModeToggle.managedProperty().bind(autoModeToggle.visibleProperty());
		
		// Only user toggling writes: -1 selects auto mode, and the current slider value restores
		// manual mode. Toggle changes made by processControlValue arrive with isUserInput false
		// and are skipped.
		autoModeToggle.onProperty().addListener((observable, oldValue, newValue) -> {
			if (!isUserInput.getAndSet(true)) {
		    	return;
		    }
		
		    if (newValue) {
		    	// auto mode
		    	writeToDevice(-1);
			} else {
				// manual mode
				writeToDevice(slider.getValue());
			}
		});
		
		titleLabel.disableProperty().bind(autoModeToggle.onProperty());
		controllingPanel.disableProperty().bind(autoModeToggle.onProperty());
		
		// Recomputed on each slider change using the pattern at evaluation time, so it reflects
		// the unit set in setSource.
		valueAsString.bind(Bindings.createStringBinding(() -> String.format(pattern, (int) slider.getValue()), slider.valueProperty()));				
	}

	private SliderButton createSliderButton(final int value) {
		
		String buttonLabel = String.format(pattern, value);
		
		// Labels longer than four characters show only the number; "100%" has four characters and
		// keeps its sign.
		if (buttonLabel.length() > 4) {
			// value without "%", "RPM" ...
			buttonLabel = String.valueOf(value);
		}
		
		final SliderButton sliderButton = new SliderButton(value);
		
		sliderButton.getButton().setText(buttonLabel);
		// Setting the slider fires its value listener, so a button click leads to a debounced
		// device write and a highlight update.
		sliderButton.getButton().setOnAction(event -> slider.setValue(value));
		if (log.isDebugEnabled()) {
			sliderButton.addEventFilter(ActionEvent.ACTION, e -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), ((SliderButton) e.getSource()).getValue()));
			});
		}

		return sliderButton;
	}

	/**
	 * Only scrolls with the shortcut key held move the slider; deltaY divided by multiplierY gives
	 * the number of wheel notches, and a positive deltaY lowers the value.
	 */
	private final EventHandler<? super ScrollEvent> scrollHandler = e -> {
		if (e.isShortcutDown()) {
			slider.setValue(slider.getValue() - e.getDeltaY() / e.getMultiplierY());
			if (!slider.isFocused()) {
				slider.requestFocus();
			}
		}
	};

	/**
	 * Resets the children of both button columns and the button list before rebuilding, so each
	 * call starts from empty columns.
	 */
	private void init(final int min, final int max) {
		
		slider.setDisable(false);
	
		// slider
		slider.setMin(min);
		slider.setMax(max);
		slider.setMajorTickUnit(1);
		slider.setMinorTickCount(0);
		slider.setBlockIncrement(1);
		slider.setSnapToTicks(true);
		slider.setOnScroll(scrollHandler);
		if (log.isDebugEnabled()) {
			slider.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
				log.debug(String.format("Clicked %s slider", measurement.get()));
			});
			slider.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				log.debug(String.format("Pressed key %s on %s slider", e.getCode(), measurement.get()));
			});
		}
		setOnScroll(scrollHandler);
	
		// buttons
		sliderButtonWrapperLeft.getChildren().clear();
		sliderButtonWrapperRight.getChildren().clear();
		sliderButtons.clear();
		// When both bounds are multiples of 10, buttons are split into two columns: multiples of
		// 10 on the left and the values between them (ending in 5) on the right.
		final boolean buttonsLeftAndRight = min % 10 == 0 && max % 10 == 0;
		
		// insertion order: button values from max down to min
		final Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<>();
		if (buttonsLeftAndRight) {
			// include buttons every 5 
			for (int i = max / 5; i >= min / 5; i--) {
				final int value = i * 5;
				// every 10 -> "standard" orientation
				sliderButtonValues.put(value, value % 10 == 0 ? NodeOrientation.LEFT_TO_RIGHT : NodeOrientation.RIGHT_TO_LEFT);
			}
		} else if (min % 5 == 0 && max % 5 == 0) {
			// include buttons every 5 
			for (int i = max / 5; i >= min / 5; i--) {
				final int value = i * 5;
				sliderButtonValues.put(value, NodeOrientation.LEFT_TO_RIGHT);
			}
		} else {
			// Otherwise the step is an eighth of the range, at least 1. Example min 1, max 30:
			// diff is 29/8 = 3, giving 30, 27, …, 6, and then 1 is added, so the last gap can be
			// uneven.
			final int diff = Math.max(1, (max-min) / 8);
			int current = max;
			// buttons in steps of an eighth of the range, from max down
			while (current >= min + diff) {
				sliderButtonValues.put(current, NodeOrientation.LEFT_TO_RIGHT);
				current -= diff;
			}
			// always add min button
			sliderButtonValues.put(min, NodeOrientation.LEFT_TO_RIGHT);			
		}
		
		// add spacers which grow in size to align the buttons to the slider
		final List<Region> leftSpacers = new ArrayList<>();
		final List<Region> rightSpacers = new ArrayList<>();
		
		// add buttons and spacers
		for(Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet()) {
			final int value = e.getKey();
		
			final SliderButton sliderButton = createSliderButton(value);
			// Right-to-left entries go into the right column, each preceded by a growing spacer in
			// the left column.
			if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
				sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
				sliderButton.getStyleClass().add("nodeorientation-rtl");
			}
			
			final Region spacer = new Region();
			spacer.setPadding(new Insets(0));
			if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
				spacer.setMinHeight(2);
				spacer.setMaxHeight(Double.MAX_VALUE);
				VBox.setVgrow(spacer, Priority.ALWAYS);
				sliderButtonWrapperLeft.getChildren().add(spacer);						
				sliderButtonWrapperRight.getChildren().add(sliderButton);
				leftSpacers.add(spacer);
			} else {
				sliderButtonWrapperLeft.getChildren().add(sliderButton);
				// Left-column buttons above min get a spacer after them. In two-column mode it
				// goes into the right column and is sized later from the left spacers; otherwise
				// it is a growing spacer in the left column. The min button at the bottom gets
				// none.
				if (value > min) {
					if (buttonsLeftAndRight) {
						sliderButtonWrapperRight.getChildren().add(spacer);
						rightSpacers.add(spacer);
					} else {
						spacer.setMinHeight(2);
						spacer.setMaxHeight(Double.MAX_VALUE);
						VBox.setVgrow(spacer, Priority.ALWAYS);
						sliderButtonWrapperLeft.getChildren().add(spacer);						
						leftSpacers.add(spacer);
					}
				}
			}
			
			sliderButtons.add(sliderButton);
		}
		
		if (buttonsLeftAndRight) {
			// add a spacer for the "center" label column and align the slider buttons
			final Region halfSpacer = rightSpacers.get(0);
		
			// Spacers are paired by index. In this mode both lists have (max-min)/10 entries, one
			// per right-column value and one per left-column value above min. Every pair except
			// the half one copies the left height exactly through pref, min and max.
			for (int i = 0; i < leftSpacers.size(); i++) {
				// buttons and spacers added from top (max) to bottom (min)
				final Region leftSpacer = leftSpacers.get(i);
				final Region rightSpacer = rightSpacers.get(i);
				if (leftSpacer != null && rightSpacer != null) {
					if (rightSpacer == halfSpacer) {
						VBox.setVgrow(rightSpacer, Priority.NEVER);
						rightSpacer.prefHeightProperty().bind(new DoubleFunctionBinding(leftSpacer.heightProperty().divide(2), Math::floor));
					} else {
						rightSpacer.prefHeightProperty().bind(leftSpacer.heightProperty());
						rightSpacer.minHeightProperty().bind(leftSpacer.heightProperty());
						rightSpacer.maxHeightProperty().bind(leftSpacer.heightProperty());
					}
				} else {
					break;
				}
			}
			
			// dummy region which will never grow vertically to make space for the percentile label
			Region fixedSpacer = new Region();
			fixedSpacer.setMinHeight(9);
			fixedSpacer.setPrefHeight(9);
			fixedSpacer.setMaxHeight(9);
			fixedSpacer.setPadding(new Insets(0));
			
			// prepend to buttons in right column to align with slider
			sliderButtonWrapperRight.getChildren().add(0, fixedSpacer);
		} else {
			for (final SliderButton sliderButton : sliderButtons) {
				sliderButton.getStyleClass().add("nodeorientation-ltr-centered");
			}			
		}
	
		// Plus and minus step by 1 through the slider, so they also trigger a debounced write.
		plusButton.setOnAction(event -> inc());
		minusButton.setOnAction(event -> dec());
				
		if (log.isDebugEnabled()) {
			plusButton.addEventFilter(ActionEvent.ACTION, e -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), plusButton.getText()));
			});
			minusButton.addEventFilter(ActionEvent.ACTION, e -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), minusButton.getText()));
			});
		}
		
	}
	
	/**
	 * Runs on every slider change except while dragging; a new selection removes the class from
	 * all other buttons.
	 */
	private void highlightButtons(final Number newValue) {
		if (slider.isValueChanging()) {
			// when dragging, don't highlight
			return;
		}
		
		final String selectedClass = "control-slider__btn-wrapper--selected";
		for (final SliderButton sliderButton : sliderButtons) {
			// intValue truncates, so a value of 49.7 matches button 49, not 50.
			if (sliderButton.getValue() == newValue.intValue()) {
				if (!sliderButton.getStyleClass().contains(selectedClass)) {
					sliderButton.getStyleClass().add(selectedClass);					
				}
			} else {
				sliderButton.getStyleClass().remove(selectedClass);
			}
		}
	}
	
	public void inc() {
		slider.setValue(slider.getValue() + 1);
	}
	
	public void dec() {
		slider.setValue(slider.getValue() - 1);
	}
	
	/**
	 * setOnFinished is replaced on each call and reads pendingValueToWrite only when the pause
	 * ends, so a drag from 17 through 19 writes only 19.
	 */
	private void writeToDevice(final Number newValue) {
		if (!isUserInput.getAndSet(true)) {
	    	return;
	    }		
				
		writeToDeviceIsPending.set(true);
		// Rounded half up, for example 17.5 becomes 18.
		pendingValueToWrite = toBigDecimal(newValue.doubleValue());
		// ui component fires a lot of changes while dragging the slider, e.g. from 17 to 18 to 19
		// but we only want to write the final value
		userInputDebouncePause.setOnFinished(e -> {
			if (measurementReaderWriter == null) {
				log.error("Cannot write as source is not set for " + measurement.get());
			} else {
				final double value = pendingValueToWrite.doubleValue();
				log.info("Writing " + measurement.get()+ ": " + value);
				measurementReaderWriter.setValue(measurement.get(), value);
			}
		});
		userInputDebouncePause.playFromStart();
	}
	
	/**
	 * new BigDecimal(double) is exact; scale 0 with HALF_UP gives a whole number.
	 * BigDecimal.equals also compares scale, so both sides of a comparison must pass through this
	 * method.
	 */
	private BigDecimal toBigDecimal(final double value) {
		// slider value is "1.0000" (which is more or less the same as 1)
		return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
	}
	
	/**
	 * The slider listener sees isUserInput false and skips the write. Setting it back afterwards
	 * re-arms the flag even if the value did not change and no listener fired.
	 */
	private void setSliderWithoutDeviceWrite(final double value) {
		isUserInput.set(false);
		slider.setValue(value);
		isUserInput.set(true);
	}
	
	/**
	 * False when the source is not set. Otherwise true only if an active channel has this
	 * measurement's name and the source lists it as configured.
	 */
	private boolean isVisible(final AppModel appModel) {
		boolean visible = appModel.getActiveChannels().stream().anyMatch(e -> e.getName().equals(measurement.get()));
		
		// (e.g. drum speed channel might be active, but not configured for drum speed control)
		if (getSource() != null && visible) {
  			visible &= getSource().getConfiguredChannels().contains(measurement.get());
  		} else {
  			return false;
  		}
		
		return visible;
	}
	
	public final ReadOnlyBooleanProperty configuredProperty() {
        return configured;
    }

	public boolean isConfigured() {
		return configured.get();
	}
	
	private String getChannelColorStyle(final Color color) {
		return "-fx-color-channel: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color));
	}

	@Override
	public void settingsChanged(final AppModel appModel) {
		// The channel and visibility are computed on the calling thread; only the property and
		// style updates are deferred to the FX thread.
		final Channel channel = appModel.getChannel(measurement.get());
		final boolean visible = isVisible(appModel);
		
		// UI changes have to be executed in UI thread
		Platform.runLater(() -> {
			configured.setValue(visible);
			// The auto toggle is shown only when the source supports auto mode for this
			// measurement.
			boolean possible = measurementReaderWriter != null && measurementReaderWriter.supportsAutoMode(measurement.get());
			autoModePossible.set(possible);
			final String channelColorStyle = getChannelColorStyle(channel.getColor());
			setStyle(channelColorStyle);
		});
	}

	public boolean isInAutoMode() {
		return autoModePossible.get() && autoModeToggle.isOn();
	}
	
	/**
	 * Handles the setpoint reported by the device; null disables the whole control. Order matters:
	 * dragging is ignored first, then a pending write is checked, and only then is auto mode
	 * synced.
	 */
	public void processControlValue(final Measure measure) {
		if (measure == null) {
			setDisable(true);
			return;
		} else if (isDisable()) {
			setDisable(false);
		}		
		
		// ignore incoming changes while the slider is changed by the user
		if (slider.isValueChanging()) {
			return;
		}
			
		// Every value arriving while a write is pending is dropped. The flag clears only on a
		// value equal after rounding, for example pending 18 and received 17.6. Even that matching
		// value is not applied.
		if (writeToDeviceIsPending.get()) {
			// indicate that value arrived correctly or ignore while waiting
			final BigDecimal receivedValue = toBigDecimal(measure.getAmount());
			if (receivedValue.equals(pendingValueToWrite)) {
				writeToDeviceIsPending.set(false);
			}
			return;
		} 

		final double value = measure.getAmount();
		// -1 is the auto-mode marker, the same value writeToDevice(-1) sends. In auto mode any
		// other raw value switches the toggle off. In manual mode the comparison is after
		// rounding, so -0.6 also counts as auto.
		if (isInAutoMode()) {
			if (value != -1) {
				// received non-auto value while in auto mode
				isUserInput.set(false);
				autoModeToggle.setOn(false);
				isUserInput.set(true);
			}
		} else {
			if (toBigDecimal(value).equals(toBigDecimal(-1))) {
				// received auto value while in non-auto mode
				isUserInput.set(false);
				autoModeToggle.setOn(true);
				isUserInput.set(true);
			} else {
				// received normal non auto value
				setSliderWithoutDeviceWrite(value);
			}				
		}
		
	}
	
	/**
	 * Mirrors the measured value onto the slider only in auto mode, without writing it. Outside
	 * auto mode it returns before the null check, so null does not disable the control.
	 */
	public void processValue(final Measure measure) {
		if (!isInAutoMode()) {
			return;
		} 
		if (measure == null) {
			setDisable(true);
			return;
		} else if (isDisable()) {
			setDisable(false);
		}
		
		setSliderWithoutDeviceWrite(measure.getAmount());		
	}

	public StringProperty valueAsStringProperty() {
		return valueAsString;
	}

	public String getValueAsString() {
		return valueAsString.get();
	}

	public void setValueAsString(final String valueAsString) {
		this.valueAsString.set(valueAsString);
	}
	
	public SimpleBooleanProperty autoModePossibleProperty() {
		return autoModePossible;
	}
	
}
