/*
 * Defines the What's New page on reading curve values at the mouse position, passing AbstractPage
 * a title and one body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N05_CurvesValues extends AbstractPage {

    public N05_CurvesValues() {
        // Both paragraphs are joined into one literal before m_, and the \n\n between them stays
        // inside that single string.
        super(m_("Discover curves' values with your hand's precision"),
            m_("Say goodbye to the old RI4 “Measurement values” window, where your curve values were displayed every 30 seconds.\n\n" +
                "In RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve."));
    }
}
