/*
 * Edits a duration held as a Long through a text field whose TextFormatter converts text with a
 * DurationFormat. valueProperty is the public value and stays bidirectionally bound to the value
 * property of whichever formatter is installed. Changing negativeAllowed rebuilds the format and
 * installs a new formatter, moving the binding to it while keeping the current value.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.Format;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.FormatStringConverter;

public class TimeEditor extends BorderPane implements Initializable {

    @FXML
    private TextField input;

    private final ObjectProperty<Long> valueProperty = new SimpleObjectProperty<>();

    /**
     * invalidated runs when the flag changes. It first unbinds the old formatter's value, so that
     * formatter no longer writes into valueProperty, and then installs a formatter for the new
     * setting.
     */
    private final BooleanProperty negativeAllowed = new SimpleBooleanProperty(true) {

        @Override
        protected void invalidated() {
            valueProperty.unbindBidirectional(formatterValueProperty());
            timeFormat = DurationFormat.getDurationInstance(get());
            initializeFormatter();
        }
    };

    /**
     * Declared after negativeAllowed because its initializer reads that property, which must
     * already exist at this point.
     */
    private Format timeFormat = DurationFormat.getDurationInstance(negativeAllowed.get());

    public TimeEditor() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeFormatter();
    }

    private void initializeFormatter() {
        TextFieldUtils.setTextFormatter(input, new TextFormatter<>(new FormatStringConverter<>(timeFormat)));
        // Copies the current value into the new formatter before binding, because
        // bindBidirectional starts by giving valueProperty the formatter's value. Without this
        // step, a rebuild would replace the value with the new formatter's initial value.
        formatterValueProperty().set(valueProperty.get());
        valueProperty.bindBidirectional(formatterValueProperty());
    }

    @SuppressWarnings("unchecked")
    private ObjectProperty<Long> formatterValueProperty() {
        // Reads the formatter installed on input at the time of the call, so after a rebuild it
        // returns the new one.
        return (ObjectProperty<Long>) input.getTextFormatter().valueProperty();
    }

    public TextField getInput() {
        return input;
    }

    public ObjectProperty<Long> valueProperty() {
        return valueProperty;
    }

    public Long getValue() {
        return valueProperty.get();
    }

    public void setValue(Long value) {
        this.valueProperty.set(value);
    }

    /**
     * Returns the same property, typed as read-only, so callers change it through
     * setNegativeAllowed.
     */
    public ReadOnlyBooleanProperty negativeAllowedProperty() {
        return negativeAllowed;
    }

    public boolean isNegativeAllowed() {
        return negativeAllowed.get();
    }

    public void setNegativeAllowed(boolean negativeAllowed) {
        this.negativeAllowed.set(negativeAllowed);
    }
}
