/*
 * Defines the What's New page on customizable alerts by passing AbstractPage a title and one body
 * text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N11_CustomizableAlarms extends AbstractPage {

    public N11_CustomizableAlarms() {
        // The bullet lines are joined with + and "\n" into one string, so the whole list, with its
        // opening paragraph, reaches m_ and the page as a single content entry.
        super(m_("Enhanced feature: Customizable alerts"),
            m_("Old alerts - 30 seconds before first crack and end of profile - have been fully enhanced!\n\nNow create as many alerts as you'd like, defining:\n" +
                "• What is monitored (bean temperature, time, or profile events).\n" +
                "• Target value and direction to be approached from.\n" +
                "• Applicable roast phase.\n" +
                "• Whether the alert should be visual, audible, or both, as well as the preferred sound and color."));

    }
}
