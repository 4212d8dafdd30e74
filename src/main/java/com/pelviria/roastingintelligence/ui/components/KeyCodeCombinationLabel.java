/*
 * Shows a keyboard shortcut as a row of small labels: one per pressed modifier, followed by one
 * label for the key itself. Setting either the key combination or the custom key code fires a
 * listener that rebuilds the whole row through update(), so the constructors and setters only need
 * to change those two properties. The key label text comes from the custom key code when one is
 * set. Otherwise it comes from the combination's key code.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static org.apache.commons.lang3.SystemUtils.IS_OS_MAC;
import static org.pelviria.roastingintelligence.util.Messages.c_;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination.ModifierValue;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Label showing a {@code KeyCodeCombination}.
 */
public class KeyCodeCombinationLabel extends GridPane {
  /**
   * Getters for the modifiers, in the same order as MODIFIER_SYMBOLS. The position in this list is
   * the index used to pick the symbol, so both lists must be reordered together.
   */
  private final List<Function<KeyCodeCombination, ModifierValue>> properties =
      Arrays.asList(
          KeyCodeCombination::getShortcut,
          KeyCodeCombination::getControl,
          KeyCodeCombination::getAlt,
          KeyCodeCombination::getShift,
          KeyCodeCombination::getMeta);
  /**
   * Display text for each modifier, indexed like the properties list. On macOS the shortcut
   * modifier gets a symbol; elsewhere it gets the same localized "Ctrl" text as the control
   * modifier.
   */
  private static final String[] MODIFIER_SYMBOLS = {
    IS_OS_MAC ? "\u2318" : c_("Keyboard", "Ctrl"),
    c_("Keyboard", "Ctrl"),
    c_("Keyboard", "Alt"),
    "\u21E7",
    c_("Keyboard", "Meta")
  };
  @FXML private HBox keyList;
  @FXML private Label titleLabel;

  private final StringProperty text = new SimpleStringProperty();
  private final ObjectProperty<KeyCodeCombination> keyCodeCombination =
      new SimpleObjectProperty<>();
  private final StringProperty customKeyCode = new SimpleStringProperty(null);

  public KeyCodeCombinationLabel() {
    loadComponent(this);
    keyCodeCombination.addListener((observable, oldValue, newValue) -> update());
    customKeyCode.addListener((observable, oldValue, newValue) -> update());
  }

  /**
   * Compact variant with no title: the title label is hidden and the first grid column stops
   * growing. This expects the loaded layout to define at least two column constraints.
   */
  public KeyCodeCombinationLabel(KeyCodeCombination keyCodeCombination) {
    this();
    ((ColumnConstraints) getColumnConstraints().get(0)).setHgrow(Priority.NEVER);
    ((ColumnConstraints) getColumnConstraints().get(1)).setMinWidth(0);
    // Set before hiding the title; the listener registered by this() has already rendered the
    // keys.
    setKeyCodeCombination(keyCodeCombination);
    titleLabel.setVisible(false);
  }

  public KeyCodeCombinationLabel(String text, KeyCodeCombination keyCodeCombination) {
    this();
    setText(text);
    setKeyCodeCombination(keyCodeCombination);
  }

  /**
   * The title is the message for the shortcut's name. Custom shortcuts keep their combination so
   * the modifier labels are still drawn, while the custom code supplies the key text.
   */
  public KeyCodeCombinationLabel(KeyboardShortcut shortcut) {
    this();
    setText(m_(shortcut.name()));
    if (shortcut.isCustom()) {
      setCustomKeyCode(shortcut.getCustomKeyCode(), shortcut.getKeyCodeCombination());
    } else {
      setKeyCodeCombination(shortcut.getKeyCodeCombination());
    }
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

  public ObjectProperty<KeyCodeCombination> keyCodeCombinationProperty() {
    return keyCodeCombination;
  }

  public KeyCodeCombination getKeyCodeCombination() {
    return keyCodeCombination.get();
  }

  /**
   * Clearing the custom code first makes the combination's own key code drive the key label.
   * Otherwise a previously set custom code would keep overriding it.
   */
  public void setKeyCodeCombination(KeyCodeCombination keyCodeCombination) {
    customKeyCode.set(null);
    this.keyCodeCombination.set(keyCodeCombination);
  }

  public StringProperty customKeyCodeProperty() {
    return customKeyCode;
  }

  public String getCustomKeyCode() {
    return customKeyCode.get();
  }

  public void setCustomKeyCode(String customKeyCode) {
    this.customKeyCode.set(customKeyCode);
  }

  /**
   * Sets the custom code before the combination, so update() can run twice. The final rendering
   * shows the combination's modifiers with the custom key text.
   */
  public void setCustomKeyCode(String customKeyCode, KeyCodeCombination keyCodeCombination) {
    this.customKeyCode.set(customKeyCode);
    this.keyCodeCombination.set(keyCodeCombination);
  }

  public HBox getKeyList() {
    return keyList;
  }

  /**
   * Clears the row first so repeated changes never stack labels. For example, Ctrl+Shift+S on a
   * non-Mac system yields the "Ctrl" text, the index 3 symbol and then "S" from getChar().
   */
  private void update() {
    keyList.getChildren().clear();
    final KeyCodeCombination kcc = getKeyCodeCombination();
    if (kcc != null) {
      int i = 0;
      for (Function<KeyCodeCombination, ModifierValue> property : properties) {
        if (ModifierValue.DOWN.equals(property.apply(kcc))) {
          final Label label = new Label(MODIFIER_SYMBOLS[i]);
          label.getStyleClass().add("keyboard-shortcut-label__modfier");
          keyList.getChildren().add(label);
        }
        // Incremented for every modifier, pressed or not, so the index stays aligned with
        // MODIFIER_SYMBOLS.
        i++;
      }
    }
    String code = "";
    if (customKeyCode.get() != null) {
      code = c_("Keyboard", customKeyCode.get());
    } else if (kcc != null) {
      // Keys whose getChar() would not read well get a fixed symbol or a localized name. Every
      // other key falls through to its character.
      switch (kcc.getCode()) {
        case ADD:
          code = "+";
          break;
        case DOWN:
          code = "\u25BC";
          break;
        case ENTER:
          code = c_("Keyboard", "Enter");
          break;
        case ESCAPE:
          code = c_("Keyboard", "Esc");
          break;
        case F1:
          code = "F1";
          break;
        case LEFT:
          code = "\u25C0";
          break;
        case RIGHT:
          code = "\u25B6";
          break;
        case SPACE:
          code = c_("Keyboard", "Space");
          break;
        case SUBTRACT:
          code = "-";
          break;
        case UP:
          code = "\u25B2";
          break;
        default:
          code = kcc.getCode().getChar();
          break;
      }
    }
    // The key label is added in every case, even when neither a combination nor a custom code is
    // set.
    final Label label = new Label(code);
    label.getStyleClass().add("keyboard-shortcut-label__key");
    keyList.getChildren().add(label);
  }
}
