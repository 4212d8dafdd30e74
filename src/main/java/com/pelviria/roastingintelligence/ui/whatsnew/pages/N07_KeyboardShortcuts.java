/*
 * Defines the What's New page on the reworked keyboard shortcuts, with a title and a body text
 * wrapped in m_. The text mentions a featured image, but no image is supplied here.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N07_KeyboardShortcuts extends AbstractPage {

    public N07_KeyboardShortcuts() {
        super(m_("Keyboard shortcuts: more efficient and memorable"),
            m_("We’ve revamped RI’s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n\nThe featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting."));
    }
}
