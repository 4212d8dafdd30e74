/*
 * Defines the What's New page on reordering machine measurements by passing AbstractPage a title
 * and a body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N03_ReorderMeasurements extends AbstractPage {

    public N03_ReorderMeasurements() {
        // The two literals are joined with + before m_ receives them, so m_ sees a single string
        // that contains the paragraph break.
        super(m_("Bending RI to your needs: Reorder measurements"),
            m_("Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n\n" +
                "This step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You’ll decide, based on your needs."));

    }
}
