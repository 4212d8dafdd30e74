/*
 * Maps each application shortcut to a JavaFX KeyCodeCombination that can be tested against key
 * events with match. SHORTCUT_DOWN is the platform's shortcut modifier, which is Ctrl on most
 * systems and Command on macOS. Two entries also carry a custom label for input that is not a key.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public enum KeyboardShortcut {
    /**
     * KeyCode.ADD and KeyCode.SUBTRACT are the numeric keypad plus and minus keys.
     */
    ADD(new KeyCodeCombination(KeyCode.ADD)),
    ARROW_UP(new KeyCodeCombination(KeyCode.UP)),
    ARROW_DOWN(new KeyCodeCombination(KeyCode.DOWN)),
    ESC(new KeyCodeCombination(KeyCode.ESCAPE)),
    F1(new KeyCodeCombination(KeyCode.F1)),
    SUBTRACT(new KeyCodeCombination(KeyCode.SUBTRACT)),
    SHIFT_ENTER(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHIFT_DOWN)),

    CTRL_ARROW_LEFT(new KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN)),
    CTRL_ARROW_RIGHT(new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN)),
    CTRL_COMMA(new KeyCodeCombination(KeyCode.COMMA, KeyCombination.SHORTCUT_DOWN)),
    CTRL_E(new KeyCodeCombination(KeyCode.E, KeyCombination.SHORTCUT_DOWN)),
    CTRL_ENTER(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN)),
    CTRL_ESC(new KeyCodeCombination(KeyCode.ESCAPE, KeyCombination.SHORTCUT_DOWN)),
    CTRL_P(new KeyCodeCombination(KeyCode.P, KeyCombination.SHORTCUT_DOWN)),
    CTRL_R(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)),
    CTRL_S(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN)),
    /**
     * CTRL_WHEEL_CHART and CTRL_WHEEL_SLIDER are the only custom entries. Their label is "Mouse
     * wheel" and their combination pairs KeyCode.UNDERSCORE with the modifier.
     */
    CTRL_WHEEL_CHART("Mouse wheel", KeyCombination.SHORTCUT_DOWN),
    CTRL_WHEEL_SLIDER("Mouse wheel", KeyCombination.SHORTCUT_DOWN),
    CTRL_1(new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN)),
    CTRL_2(new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN)),
    CTRL_3(new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN)),
    CTRL_4(new KeyCodeCombination(KeyCode.DIGIT4, KeyCombination.SHORTCUT_DOWN)),
    CTRL_5(new KeyCodeCombination(KeyCode.DIGIT5, KeyCombination.SHORTCUT_DOWN)),
    SHIFT_CTRL_A(new KeyCodeCombination(KeyCode.A, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN)),
    SHIFT_CTRL_ENTER(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN)),
    SHIFT_CTRL_COMMA(new KeyCodeCombination(KeyCode.COMMA, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN));

    private final String customKeyCode;
    private final KeyCodeCombination keyCodeCombination;

    KeyboardShortcut(KeyCodeCombination keyCodeCombination) {
        this.customKeyCode = null;
        this.keyCodeCombination = keyCodeCombination;
    }

    /**
     * The key code is fixed to UNDERSCORE, so match on these entries is true only for an
     * underscore key event carrying the given modifiers.
     */
    KeyboardShortcut(String customKeyCode, KeyCombination.Modifier... modifiers) {
        this.customKeyCode = customKeyCode;
        this.keyCodeCombination = new KeyCodeCombination(KeyCode.UNDERSCORE, modifiers);
    }

    /**
     * Returns null for every entry built from a KeyCodeCombination.
     */
    public String getCustomKeyCode() {
        return customKeyCode;
    }

    /**
     * True only for the two mouse-wheel entries.
     */
    public boolean isCustom() {
        return customKeyCode != null;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return keyCodeCombination;
    }

    public boolean match(KeyEvent e) {
        return keyCodeCombination.match(e);
    }

}
