package com.pelviria.roastingintelligence.ui.util;

import com.sun.javafx.scene.control.behavior.TextFieldBehavior;
import com.sun.javafx.scene.control.inputmap.InputMap;
import com.sun.javafx.scene.control.inputmap.KeyBinding;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.FieldInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Field;
import java.util.Objects;

import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * JavaFX miscellaneous utility functions for use with TextField components and its
 * TextFormatter.
 */
public final class TextFieldUtils {
    /**
     * This field is cached for every text field. It is resolved from the skin class of the first
     * field seen.
     */
    private static Field behaviorField = null;

    /**
     * Is the value shown in the text field different than that of the field's text formatter?
     * @param field field to check if dirty or not (must have a text formatter using a string converter)
     * @param <T> type of the field & formatter
     * @return true if the value from the text field is different than that of the formatter
     */
    public static <T> boolean isDirty(TextField field) {
        final TextFormatter<T> textFormatter = (TextFormatter<T>) field.getTextFormatter();
        if (textFormatter != null && textFormatter.getValueConverter() != null) {
            final String fieldText = field.getText();
            StringConverter<T> formatter = textFormatter.getValueConverter();
            // Compares the raw text with the formatter's value converted back to text. Two null
            // texts count as equal.
            final String formatterText = formatter.toString(textFormatter.getValue());

            return !Objects.equals(fieldText, formatterText);
        } else {
            return false;
        }
    }

    /**
     * Set a text formatter for the given text field, and install an "Escape" key mapping whenever the skin
     * changes to <b>undo changes (as in {@link TextField#cancelEdit()}) when "Escape" is pressed</b> on the text field.
     * <p>
     * @param field the text field to set the text formatter
     * @param formatter the TextFormatter to set
     */
    @SuppressWarnings("unchecked")
    public static void setTextFormatter(TextField field, TextFormatter<?> formatter) {
        Objects.requireNonNull(field, "Null 'field' parameter.");
        Objects.requireNonNull(formatter, "Null 'formatter' parameter.");

        field.setTextFormatter(formatter);
        // The behaviour and its input map belong to the skin, so the mapping is reinstalled on
        // each skin change. A skin already set before this call gets no mapping.
        field.skinProperty().addListener((observable, oldSkin, newSkin) -> installCancel(field));
    }

    private static void cancelEdit(TextField field, KeyEvent ev) {
        final boolean dirty = isDirty(field);
        if (dirty) {
            // Escape is consumed only when there is something to undo. Otherwise it still reaches
            // parent handlers.
            ev.consume();
        }
        field.cancelEdit();
    }

    /**
     * Gets access to the (private property) 'behavior' field of the TextFieldSkin. If it fails
     * it will throw a RuntimeException stating it could not access the field value.
     * <p>
     * It is private because currently it assumes the field's skin is a {@code TextFieldSkin}.
     */
    private static TextFieldBehavior getBehaviorFieldValue( TextField textField) {
        try {
            Skin<?> skin = textField.getSkin();
            if (behaviorField == null) {
                String skinClassName = skin.getClass().getName();
                // The skin classes live in the JavaFX modules, and the field is private. The scan
                // therefore includes system modules and ignores visibility, and is limited to the
                // skin's class. The scan runs once per JVM because the result is cached.
                try (ScanResult scanResult = new ClassGraph()
                        .enableClassInfo()
                        .enableFieldInfo()
                        .enableSystemJarsAndModules()
                        .ignoreClassVisibility()
                        .ignoreFieldVisibility()
                        .acceptClasses(skinClassName)
                        .scan()) {
                    ClassInfo classInfo = scanResult.getClassInfo(skinClassName);
                    FieldInfo fieldInfo = classInfo.getFieldInfo("behavior");
                    behaviorField = fieldInfo.loadClassAndGetField();
                    behaviorField.setAccessible(true);
                }
            }

            // Any failure, including a missing field or a null skin, surfaces as a
            // RuntimeException.
            return (TextFieldBehavior) behaviorField.get(skin);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to find or access the 'behavior' field of the given text field.", ex);
        }
    }

    /**
     * Install a cancel edit action on "esc".
     */
    @SuppressWarnings("unchecked")
    private static void installCancel(TextField textField) {
        TextFieldBehavior behavior = getBehaviorFieldValue(textField);
        final InputMap inputMap = behavior.getInputMap();
        final KeyBinding binding = new KeyBinding(KeyCode.ESCAPE);

        final InputMap.KeyMapping keyMapping = new InputMap.KeyMapping(binding, e -> cancelEdit(textField, e));
        // Auto-consume is off so that cancelEdit decides whether the key event is consumed.
        keyMapping.setAutoConsume(false);
        // An equal mapping is removed before the add, so repeated skin changes do not stack Escape
        // handlers.
        inputMap.getMappings().remove(keyMapping);
        inputMap.getMappings().add(keyMapping);
    }

    /**
     * Utility class; no constructor.
     */
    private TextFieldUtils() {
    }
}
