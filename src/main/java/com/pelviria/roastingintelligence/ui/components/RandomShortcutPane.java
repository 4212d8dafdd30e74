/*
 * Shows one keyboard shortcut picked at random, with its localized description and its key
 * combination. The FXML layout is loaded in the constructor, and initialize then styles the
 * shortcut label, sets the texts and shows a first pick. By default the button calls update to
 * show another pick. The constructor that takes a handler, like setButtonEventHandler, replaces
 * that default action.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.net.URL;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.util.Messages;

public class RandomShortcutPane extends GridPane implements Initializable {
    private static final Random RANDOMIZER = new Random();

    @FXML
    private Button button;
    @FXML
    private Label caption;
    @FXML
    private Label description;
    @FXML
    private KeyCodeCombinationLabel shortcut;

    private KeyboardShortcut keyboardShortcut;

    public RandomShortcutPane() {
        JavaFxUtil.loadComponent(this);
    }

    public RandomShortcutPane(EventHandler<ActionEvent> buttonEventHandler) {
        this();

        setButtonEventHandler(buttonEventHandler);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ((ColumnConstraints)shortcut.getColumnConstraints().get(0)).setHgrow(Priority.NEVER);
        ((ColumnConstraints)shortcut.getColumnConstraints().get(1)).setMinWidth(0);
        shortcut.setStyle("-fx-hgap: 0;");

        button.setText(Messages.m_("See more keyboard shortcuts"));
        caption.setText(Messages.m_("Increase your efficiency by learning new shortcuts:"));
        button.setOnAction(event -> update());

        update();
    }

    /**
     * Replaces the handler that initialize installed, so after this call a click no longer calls
     * update unless the given handler does.
     */
    public final void setButtonEventHandler(EventHandler<ActionEvent> buttonEventHandler) {
        Objects.requireNonNull(buttonEventHandler, "Null 'buttonEventHandler' parameter.");
        button.setOnAction(buttonEventHandler);
    }

    public void update() {
        synchronized (this) {
            // Picks uniformly among all enum values, so the same shortcut can come up twice in a
            // row. An empty enum would make nextInt throw.
            keyboardShortcut = KeyboardShortcut.values()[RANDOMIZER.nextInt(KeyboardShortcut.values().length)];
        }

        // The enum constant's name serves as the lookup key for the localized description.
        description.setText(Messages.m_(keyboardShortcut.name()));

        // Custom shortcuts pass their extra key code along with the combination, and others pass
        // only the combination.
        if (keyboardShortcut.isCustom()) {
            shortcut.setCustomKeyCode(keyboardShortcut.getCustomKeyCode(), keyboardShortcut.getKeyCodeCombination());
        } else {
            shortcut.setKeyCodeCombination(keyboardShortcut.getKeyCodeCombination());
        }
    }
}
