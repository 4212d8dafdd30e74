/*
 * Read-only label bound to a Measure property; it shows the formatted measure, or a placeholder
 * when the value is null.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * Label showing a {@code Measure}.
 */
public class MeasureLabel extends Label {
  /**
   * Any change to this property recomputes the label text through the binding set up in the
   * constructor.
   */
  protected final ObjectProperty<Measure> value = new SimpleObjectProperty<>();

  protected final String _nullString;
  protected final MeasureFormat _format;

  public MeasureLabel() {
    this("-");
  }

  /**
   * The text is bound, so setText() cannot change it. Text longer than 9 characters is cut to 9
   * and followed by ".". For example, "1234.5678 g" becomes "1234.5678.".
   */
  public MeasureLabel(String nullString) {
    super(nullString);
    _nullString = nullString;
    _format = MeasureFormat.getInstance();

    textProperty().bind(Bindings.createStringBinding(() -> {
      if (value.get() != null) {
        String text = _format.format(value.get());
        if (text.length() > 9) {
          text = text.substring(0, 9) + ".";
        }
        return text;
      }
      return _nullString;
    } , value));
  }

  public MeasureLabel(Measure measure) {
    this();
    setValue(measure);
  }

  public MeasureFormat getFormat() {
    return _format;
  }

  public ObjectProperty<Measure> valueProperty() {
    return value;
  }

  public Measure getValue() {
    return value.get();
  }

  public void setValue(Measure value) {
    this.value.set(value);
  }
}
