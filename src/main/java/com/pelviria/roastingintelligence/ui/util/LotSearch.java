/*
 * Filters Lot entries for a ComboBoxSearch by matching the search term against the lot's ID tag,
 * name, project name and location name.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ComboBox;

import org.pelviria.roastingintelligence.model.Lot;

public class LotSearch extends ComboBoxSearch<Lot> {

    public LotSearch(ComboBox<Lot> comboBox) {
        super(comboBox);
    }

    /**
     * The caller must pass a term that is already lowercased and normalized, because only the text
     * is processed here.
     */
    private boolean containsNormalized(String text, String searchTerm) {
        String normalizedText = normalize(text.toLowerCase());
        return normalizedText.contains(searchTerm);
    }
    @Override
    protected boolean matches(Lot lot, String searchTerm) {
        if (lot == null) {
            return false;
        }
        // A null, empty or whitespace-only term matches every non-null lot.
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return true;
        }
        // all to lower case and normalize
        String s = searchTerm.toLowerCase();
        String normalizedSearchTerm = normalize(s);
        // The ID tag is compared lowercased but not normalized, while the names below use
        // normalized text. A term that changes under normalize can therefore match a name but not
        // the tag.
        if (lot.getIdTag() != null && lot.getIdTag().toLowerCase().contains(s)) {
            return true;
        }
        if (lot.getName() != null && containsNormalized(lot.getName(), normalizedSearchTerm)) {
            return true;
        }
        if (lot.getProject() != null && containsNormalized(lot.getProject().getName(), normalizedSearchTerm)) {
            return true;
        }
        if (lot.getLocation() != null && containsNormalized(lot.getLocation().getName(), normalizedSearchTerm)) {
            return true;
        }
        return false;
    }

}
