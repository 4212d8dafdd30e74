/*
 * Renders locales in a list cell. The locale's display name is shown in the default locale, and it
 * is followed by the name in its own language when the languages differ, for example "German /
 * Deutsch" under English.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.Locale;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

public class LocaleListCell extends ListCell<Locale> {

    public static final Locale SYSTEM_DEFAULT = new Locale("");

    @Override
    protected void updateItem(Locale item, boolean empty) {
        super.updateItem(item, empty);

        // This is an identity check: only the SYSTEM_DEFAULT instance shows "System default". Any
        // other Locale("") goes through the display-name branch.
        if (item == SYSTEM_DEFAULT) {
            setText(Messages.m_("System default"));
        } else if (item != null) {
            String text = item.getDisplayName();
            if (!item.getLanguage().equals(Locale.getDefault().getLanguage())) {
                text = text + " / " + item.getDisplayName(item);
            }
            setText(text);
        } else {
            setText(null);
        }
        setGraphic(null);
    }

}
