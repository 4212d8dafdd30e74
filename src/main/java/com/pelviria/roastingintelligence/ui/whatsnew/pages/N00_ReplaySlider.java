/*
 * Defines the What's New page on replay slider timing by passing AbstractPage a title and one body
 * text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * The N00_ prefix matches the pattern that WhatsNewPage.identifier() parses by default, which
 * gives 0 here. A class name without an N and two or more digits makes that default throw
 * IllegalStateException.
 */
public class N00_ReplaySlider extends AbstractPage {

    public N00_ReplaySlider() {
        super(m_("A known feature is now more robust: Replay Sliders"),
            m_("Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature."));
    }
}
