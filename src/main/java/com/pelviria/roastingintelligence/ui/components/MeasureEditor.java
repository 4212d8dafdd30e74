/*
 * Numeric text field paired with a unit label and an optional warning icon, editing a value
 * together with its unit. The value property is the value property of the field's TextFormatter.
 * updateFormatter() rebuilds that formatter whenever fraction entry is toggled, and the value
 * reference is reassigned each time. A highlight status restyles the field or the whole editor.
 * Optional listeners can restore the last text when the field is left blank, and can convert the
 * value when the unit changes.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.configureTooltip;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * Text field for measure entries.
 */
public class MeasureEditor extends BorderPane implements Initializable {
  /**
   * NONE clears styling; ERROR marks the input field; WARNING marks the whole editor and shows the
   * warning icon.
   */
  public enum Status {
    NONE, ERROR, WARNING
  }

  @FXML
  private TextField input;
  @FXML
  private Label unitLabel;
  @FXML
  private Label highlightIcon;
  private final ChangeListener<Boolean> focusListener = new FocusListener();
  private final ObjectProperty<Status> highlight = new SimpleObjectProperty<>();

  private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();
  /**
   * Not final because it always points at the current formatter's value property and is replaced
   * on each rebuild.
   */
  private ObjectProperty<Number> value;
  private final BooleanProperty nullable = new SimpleBooleanProperty();

  private final BooleanProperty fractionEnabled = new SimpleBooleanProperty(true);

  private String initialInput;
  /**
   * Used both as the maximum fraction digits shown and as the rounding scale after unit
   * conversion.
   */
  private int maximumFractionDigits = 3;

  public MeasureEditor() {
    loadComponent(this);
  }

  public MeasureEditor(Unit unit) {
    this();
    setUnit(unit);
  }

  /**
   * Locale-aware number format. When the locale reports that particular minus-sign character, it
   * is swapped for a plain '-', so the minus typed on a keyboard parses. The cast assumes
   * NumberFormat returns a DecimalFormat.
   */
  private NumberFormat createFormat(Locale locale) {
    final DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);
    if (formatSymbols.getMinusSign() == '\u2212') {
      formatSymbols.setMinusSign('-');
    }
    final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(locale);
    numberFormat.setDecimalFormatSymbols(formatSymbols);
    return numberFormat;
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // The old status's style class is removed before the new one is added, so switching from ERROR
    // to WARNING never leaves both styles applied.
    highlight.addListener((observable, oldValue, newValue) -> {
      if (oldValue != null) {
        switch (oldValue) {
          case ERROR:
            input.getStyleClass().remove("info-message--error");
            break;
          case WARNING:
            getStyleClass().remove("autostart-highlight");
            break;
          default:
            break;
        }
      }
      switch (newValue) {
        case ERROR:
          input.getStyleClass().add("info-message--error");
          break;
        case WARNING:
          getStyleClass().add("autostart-highlight");
          break;
        default:
          break;
      }
    });
    highlightIcon.setGraphic(Icon.WARNING.load("icon--warning"));
    highlightIcon.visibleProperty().bind(highlight.isEqualTo(Status.WARNING));
    // Binding managed to visible means a hidden icon takes up no layout space.
    highlightIcon.managedProperty().bind(highlightIcon.visibleProperty());
    highlightIcon.setPadding(new Insets(0, 4, 0, 0));

    unitLabel.textProperty().bind(Bindings.createStringBinding(() -> {
      return unit.get() != null ? m_(unit.get()) : "?";
    } , unit));
    // A tooltip is only attached when the localized unit name is longer than 3 characters. For
    // example, a 2-character unit gets none.
    unitLabel.tooltipProperty().bind(Bindings.createObjectBinding(() -> {
      return unit.get() != null && m_(unit.get()).length() > 3
          ? configureTooltip(new Tooltip(m_(unit.get()))) : null;
    } , unit));

    updateFormatter();
    // Rebuilding on toggle replaces the formatter, and with it the value property.
    fractionEnabled.addListener((observable, oldValue, newValue) -> updateFormatter());
  }

  /**
   * Each call registers another listener, so calling it twice converts the value twice per unit
   * change. "relative" selects conversion of differences rather than absolute amounts.
   */
  public void enableUnitValueCoupling(boolean relative) {
    unit.addListener(new UnitListener(relative));
  }

  public TextField getInput() {
    return input;
  }

  public Label getUnitLabel() {
    return unitLabel;
  }

  public ObjectProperty<Status> highlightProperty() {
    return highlight;
  }

  public Status isHighlight() {
    return highlight.get();
  }

  public void setHighlight(Status highlight) {
    this.highlight.set(highlight);
  }

  public ObjectProperty<Unit> unitProperty() {
    return unit;
  }

  public Unit getUnit() {
    return unit.get();
  }

  public void setUnit(Unit unit) {
    this.unit.set(unit);
  }

  public ObjectProperty<Number> valueProperty() {
    return value;
  }

  public Number getValue() {
    return value.get();
  }

  public void setValue(Number value) {
    this.value.set(value);
  }

  public BooleanProperty editableProperty() {
    return input.editableProperty();
  }

  public boolean isEditable() {
    return input.isEditable();
  }

  public void setEditable(boolean editable) {
    input.setEditable(editable);
  }

  public BooleanProperty nullableProperty() {
    return nullable;
  }

  public boolean isNullable() {
    return nullable.get();
  }

  /**
   * A non-nullable editor restores the text it had on focus gain when focus is lost with the field
   * blank. For example, "12" cleared and then left shows "12" again.
   */
  public void setNullable(boolean nullable) {
    this.nullable.set(nullable);
    if (nullable) {
      input.focusedProperty().removeListener(focusListener);
    } else {
      input.focusedProperty().addListener(focusListener);
    }
  }

  /**
   * Returns null unless both a value and a unit are present.
   */
  public Measure getMeasure() {
    if (value.get() != null && unit.get() != null) {
      return new Measure(value.get().doubleValue(), unit.get());
    }
    return null;
  }

  public void setMeasure(Measure measure) {
    if (measure != null) {
      // The unit is set before the value, so a coupled unit listener converts the old value and
      // the incoming amount then overwrites it. In the null branch, the value is cleared first so
      // that listener skips conversion.
      unit.set(measure.getUnit());
      value.set(measure.getAmount());
    } else {
      value.set(null);
      unit.set(null);
    }
  }

  public boolean isFractionEnabled() {
    return fractionEnabled.get();
  }

  public BooleanProperty fractionEnabledProperty() {
    return fractionEnabled;
  }

  public void setFractionEnabled(boolean fractionEnabled) {
    this.fractionEnabled.set(fractionEnabled);
  }

  @SuppressWarnings("unchecked")
  private void updateFormatter() {
    final NumberFormat format = createFormat(Locale.getDefault(Locale.Category.FORMAT));
    if (maximumFractionDigits == -1) {
      // Set fraction digit count for the first time called
      maximumFractionDigits = format.getMaximumFractionDigits();
    }
    // A minimum of 0 shows whole numbers without trailing decimals. With fractions disabled, the
    // maximum is 0, so input is formatted as an integer.
    format.setMinimumFractionDigits(0);
    format.setMaximumFractionDigits(isFractionEnabled() ? maximumFractionDigits : 0);
    TextFieldUtils.setTextFormatter(input, new TextFormatter<>(new NumberStringConverter(format)));
    value = (ObjectProperty<Number>) input.getTextFormatter().valueProperty();
  }

  private final class FocusListener implements ChangeListener<Boolean> {
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
        Boolean newValue) {
      if (newValue) {
        initialInput = input.getText();
      } else if (StringUtils.isBlank(input.getText())) {
        input.setText(initialInput);
      }
    }
  }

  /**
   * Converts the current value when the unit changes, so the displayed quantity stays the same
   * physical amount.
   */
  private class UnitListener implements ChangeListener<Unit> {
    private final boolean relative;

    UnitListener(boolean relative) {
      this.relative = relative;
    }

    @Override
    public void changed(ObservableValue<? extends Unit> observable, Unit oldValue, Unit newValue) {
      // Only convert if a value and the previous unit are present
      if (getValue() != null & oldValue != null) {
        // Converts through BigDecimal, asking the new unit to convert from the old one. The result
        // is rounded HALF_EVEN to the current fraction scale. For example, a converted 2.5 becomes
        // 2 when fractions are disabled.
        BigDecimal v = BigDecimal.valueOf(getValue().doubleValue());
        v = relative ? newValue.fromRelative(v, oldValue) : newValue.from(v, oldValue);
        setValue(v.setScale(isFractionEnabled() ? maximumFractionDigits : 0, RoundingMode.HALF_EVEN)
            .doubleValue());
      }
    }
  }
}
