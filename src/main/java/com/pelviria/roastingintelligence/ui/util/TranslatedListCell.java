package com.pelviria.roastingintelligence.ui.util;

import java.util.Map;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * A simple list cell that translates its elements on the fly. Optionally styles are applied to the cells too.
 * <p>If there is no item, an optional null-text is rendered in a disabled cell.
 *
 * @param <T> The element type.
 */
public class TranslatedListCell<T> extends ListCell<T> {
    private final String nullText;
    private Map<T, String> styles;

    public TranslatedListCell() {
        this.nullText = null;
    }

    public TranslatedListCell(String nullText) {
        this.nullText = nullText;
    }

    public TranslatedListCell<T> withStyles(Map<T, String> styles) {
        this.styles = styles;
        return this;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so the disabled state left by an earlier null item must be cleared.
        setDisable(false);

        if (styles != null && item != null && styles.containsKey(item)) {
            setStyle(styles.get(item));
        } else {
            setStyle(null);
        }

        // Enums use the Enum overload of Messages.m_. Other items are translated by their
        // toString() text.
        if (item instanceof Enum<?>) {
            setText(Messages.m_((Enum<?>) item));
        } else if (item != null) {
            setText(Messages.m_(item.toString()));
        } else {
            // The empty flag is not checked; a null item shows nullText, which may itself be null.
            setText(nullText);
            // The disabled text colour is added in front of whatever style is currently set.
            setStyle("-fx-text-fill: -fx-color-text-disabled; " + getStyle());
            setDisable(true);
        }

        setGraphic(null);
    }
}
