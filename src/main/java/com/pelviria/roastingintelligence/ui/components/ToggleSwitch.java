/*
 * An on/off switch with a caption, built from a loaded layout. Clicking the switcher pane flips
 * on, and a listener mirrors each change in the toggle-switch--off style class. captionPosition
 * reorders the children so the caption label sits to the left or right of the switcher. The
 * tooltip property installs and uninstalls a Tooltip on the whole control as its value changes.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HorizontalDirection;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ToggleSwitch extends HBox implements Initializable {

    @FXML
    private Pane switcher;

    private final StringProperty text = new SimpleStringProperty();

    private final BooleanProperty on = new SimpleBooleanProperty();

    private final ObjectProperty<HorizontalDirection> captionPosition =
            new SimpleObjectProperty<HorizontalDirection>(HorizontalDirection.LEFT) {

                @Override
                protected void invalidated() {
                    // Expects the children to be the caption Label and the switcher. Whether the
                    // Label comes first tells which side it is on, so setting the side it already
                    // has leaves the order unchanged.
                    Node firstNode = getChildren().get(0);
                    if (get() == HorizontalDirection.LEFT && !(firstNode instanceof Label)) {
                        // LEFT moves the second child, the label, to the front. RIGHT moves the
                        // label from the front to the end.
                        getChildren().add(0, getChildren().remove(1));
                    } else if (get() == HorizontalDirection.RIGHT && firstNode instanceof Label) {
                        getChildren().remove(0);
                        getChildren().add(firstNode);
                    }
                }
            };

    /**
     * Created lazily by tooltipProperty, so a control whose tooltip is never set allocates no
     * property.
     */
    private ObjectProperty<javafx.scene.control.Tooltip> tooltip;

    public ToggleSwitch() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each click inverts the current state through the same property that setOn uses, so the
        // style listener sees clicks too.
        switcher.setOnMouseClicked(e -> on.set(!on.get()));
        on.addListener((observable, oldValue, newValue) -> {
            // Ignores a notification that carries no change.
            if (oldValue == newValue) {
                return;
            }
            if (newValue) {
                // The off class is added only on a change to false and removed on a change to
                // true.
                getStyleClass().remove("toggle-switch--off");
            } else {
                getStyleClass().add("toggle-switch--off");
            }
        });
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

    public BooleanProperty onProperty() {
        return on;
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(boolean on) {
        this.on.set(on);
    }

    public ObjectProperty<HorizontalDirection> captionPositionProperty() {
        return captionPosition;
    }

    public HorizontalDirection isCaptionPosition() {
        return captionPosition.get();
    }

    public void setCaptionPosition(HorizontalDirection captionPosition) {
        this.captionPosition.set(captionPosition);
    }

    public final ObjectProperty<javafx.scene.control.Tooltip> tooltipProperty() {
        if (tooltip == null) {
            // Remembers the last tooltip in old, so a replacement first uninstalls it and then
            // installs the new one. Setting the same tooltip again does nothing.
            tooltip = new ObjectPropertyBase<javafx.scene.control.Tooltip>() {
                private javafx.scene.control.Tooltip old = null;

                @Override
                protected void invalidated() {
                    javafx.scene.control.Tooltip t = get();
                    if (t != old) {
                        if (old != null) {
                            javafx.scene.control.Tooltip.uninstall(ToggleSwitch.this, old);
                        }
                        if (t != null) {
                            javafx.scene.control.Tooltip.install(ToggleSwitch.this, t);
                        }
                        old = t;
                    }
                }
                @Override
                public Object getBean() {
                    return ToggleSwitch.this;
                }

                @Override
                public String getName() {
                    return "tooltip";
                }
            };
        }
        return tooltip;
    }

    public final javafx.scene.control.Tooltip getTooltip() {
        // Reads without creating the property and gives null if no tooltip was ever set.
        return tooltip == null ? null : tooltip.getValue();
    }

    public final void setTooltip(javafx.scene.control.Tooltip value) {
        tooltipProperty().setValue(value);
    }

    public void toggle() {
        // Goes through setOn, so the style class changes just as it does for a click.
        setOn(!isOn());
    }
}
