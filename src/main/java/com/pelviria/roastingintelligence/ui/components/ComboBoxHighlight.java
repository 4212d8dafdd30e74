/*
 * Wraps a combo box in a stack pane with a warning icon and drives both from one Status property.
 * A listener on that property adds or removes the "autostart-highlight" style class on the pane.
 * The icon's visibility and layout space are bound to the property equalling WARNING. Callers
 * reach the combo box through getComboBox and change the state with setHighlight.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class ComboBoxHighlight<T> extends StackPane implements Initializable {

    @FXML
    private Label highlightIcon;
    @FXML
    private ComboBox<T> comboBox;

    /**
     * Starts as null, so neither the style class nor the icon shows until a Status is set.
     */
    private final ObjectProperty<Status> highlight = new SimpleObjectProperty<>();

    public ComboBoxHighlight() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        highlight.addListener((observable, oldValue, newValue) -> {
            // A property listener runs only when the value changes, so the old value's class is
            // removed before the new one is applied and the pane never holds the class twice.
            if (oldValue != null) {
                switch (oldValue) {
                    case WARNING:
                        getStyleClass().remove("autostart-highlight");
                        break;
                }
            }
            switch (newValue) {
                case WARNING:
                    getStyleClass().add("autostart-highlight");
                    break;
                case NONE:
                    getStyleClass().remove("autostart-highlight");
                    break;

            }
        });

        highlightIcon.setGraphic(Icon.WARNING.load("icon--warning"));
        // Binding managed to visible means a hidden icon also gives up its layout space instead of
        // leaving a gap.
        highlightIcon.visibleProperty().bind(highlight.isEqualTo(Status.WARNING));
        highlightIcon.managedProperty().bind(highlightIcon.visibleProperty());
    }


    public ComboBox<T> getComboBox() {
        return comboBox;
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

    public enum Status {
        NONE, WARNING
    }
}
