package com.pelviria.roastingintelligence.ui.util;

import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.control.ListCell;

/**
 * A simple list cell that translates its elements from the given resource bundle on the fly or shows them as given.
 * Optionally styles are applied to the cells too. No graphic is displayed.
 */
public class ResourceBundleListCell<T> extends ListCell<T> {
    private final ResourceBundle bundle;
    private Map<T, String> styles;

    public ResourceBundleListCell(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public ResourceBundleListCell<T> withStyles(Map<T, String> styles) {
        this.styles = styles;
        return this;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // The empty flag is not checked. Only a null item clears the text.
        if (item == null) {
            setText(null);
        } else if (item instanceof Enum<?> e) {
            // Enums are looked up by name(), which a constant cannot override. The toString()
            // fallback may differ from the name.
            if (bundle.containsKey(e.name())) {
                setText(bundle.getString(e.name()));
            } else {
                setText(e.toString());
            }
        } else {
            if (bundle.containsKey(item.toString())) {
                setText(bundle.getString(item.toString()));
            } else {
                setText(item.toString());
            }
        }
        // Cells are reused for other items, so the style is reset whenever no entry matches.
        // Otherwise a stale style would stay on the cell.
        if (styles != null && styles.containsKey(item)) {
            setStyle(styles.get(item));
        } else {
            setStyle(null);
        }
        setGraphic(null);
    }

}
