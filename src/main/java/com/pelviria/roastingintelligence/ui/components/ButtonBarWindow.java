/*
 * A window whose scene is a border pane with a right-aligned button bar at the bottom. Callers put
 * content through getRoot() and add buttons by chaining withButton. Buttons appear in the order
 * they are added, and the first one gets the primary style.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class ButtonBarWindow extends Stage {
    private final BorderPane root = new BorderPane();
    /**
     * Only the withButton methods add to this bar, so its child count tells whether a button is
     * the first.
     */
    private final HBox _buttonBar = new HBox();

    public ButtonBarWindow() {
        setScene(new Scene(root));
        getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);

        _buttonBar.getStyleClass().addAll("button-bar", "button-bar--reversable");
        _buttonBar.setAlignment(Pos.CENTER_RIGHT);
        _buttonBar.setPadding(new Insets(10.0));
        root.setBottom(_buttonBar);
    }

    public BorderPane getRoot() {
        return root;
    }

    /**
     * The primary style goes only to the button added while the bar is still empty. For example,
     * withButton("OK", …).withButton("Cancel", …) marks only "OK".
     */
    public ButtonBarWindow withButton(String label, EventHandler<ActionEvent> handler) {
        Button button = new Button(label);
        if(_buttonBar.getChildren().isEmpty()) {
            button.getStyleClass().add("button--primary");
        }
        button.setOnAction(handler);
        _buttonBar.getChildren().add(button);
        return this;
    }

    /**
     * Same as the two-argument form, and also sets the JavaFX cancel and default flags, so the
     * button can fire on Escape or Enter.
     */
    public ButtonBarWindow withButton(String label, boolean isCancelButton, boolean isDefaultButton, EventHandler<ActionEvent> handler) {
        Button button = new Button(label);
        if(_buttonBar.getChildren().isEmpty()) {
            button.getStyleClass().add("button--primary");
        }
        button.setOnAction(handler);
        button.setCancelButton(isCancelButton);
        button.setDefaultButton(isDefaultButton);
        _buttonBar.getChildren().add(button);
        return this;
    }

}
