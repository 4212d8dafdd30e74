/*
 * Shows a caption label and a large duration readout in a layout loaded by
 * JavaFxUtil.loadComponent. The readout is bound to the time property and redraws on every change,
 * showing "--:--" while time is null. textProperty exposes the caption label's own text property,
 * which is assigned during initialize, so the caption accessors work only after loading.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;

public class TimerLabel extends VBox implements Initializable {

    private static final Log log = LogFactory.getLog(TimerLabel.class);

    /**
     * Shared by all instances and chosen once, when the class loads. If loading fails, the error
     * is logged and the field is left unassigned.
     */
    private static Font font;

    static {
        try {
            // With an Arabic default locale the default font family is kept; otherwise the
            // monospace font is loaded. Both use 2.4 times the default size, so a default size of
            // 13 becomes 31.2.
            if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
                font = Font.font(Font.getDefault().getSize() * 2.4);
            } else {
                font = Font.loadFont(JavaFxUtil.FONT_MONOSPACE_URL.openStream(),
                        Font.getDefault().getSize() * 2.4);
            }
        }
        catch (Exception ex) {
            log.error("Error loading font " +  JavaFxUtil.FONT_MONOSPACE_URL, ex);
        }
    }

    @FXML
    private Label textLabel;
    @FXML
    private Label timerLabel;

    /**
     * Points at the caption label's text property once initialize has run.
     */
    private StringProperty text;
    private final ObjectProperty<Long> time = new SimpleObjectProperty<>();

    private final DurationFormat durationFormat = DurationFormat.getDurationInstance(true);

    public TimerLabel() {
        JavaFxUtil.loadComponent(this);
        timerLabel.setFont(font);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        text = textLabel.textProperty();
        // time is listed as the binding's dependency, so the readout is recomputed whenever time
        // is set.
        timerLabel.textProperty().bind(Bindings.createStringBinding(() -> time.get() != null ?
                        durationFormat.format(time.get()) :
                        "--:--",
                time));
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public ObjectProperty<Long> timeProperty() {
        return time;
    }

    public Long getTime() {
        return time.get();
    }

    public void setTime(Long time) {
        this.time.set(time);
    }
}
