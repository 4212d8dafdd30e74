/*
 * Defines the What's New page on the two-column pre-roast layout by passing AbstractPage a title
 * and a single body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * Under the default WhatsNewPage.identifier(), the N01_ prefix parses to 1, so renaming the class
 * changes or breaks its identifier.
 */
public class N01_PreRoastLayout extends AbstractPage {

    public N01_PreRoastLayout() {
        super(m_("Presenting the two-columns pre-roast layout"),
            m_("Your pre-roast screen is now more efficient: whether you roast using “Between Batch Protocols” or not, you can now visualize key information on sizable areas on each side of the screen.\n\nAlso, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail."));
    }

}
