/*
 * Defines the What's New page on stopping Between Batch Protocol recording and live curve values,
 * passing AbstractPage a title and one body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * The N10_ prefix gives 10 under the default identifier(); the two-digit minimum in the pattern
 * allows wider numbers such as N100_ but not N5_.
 */
public class N10_BbpStopAndMouseCoordinates extends AbstractPage {

    public N10_BbpStopAndMouseCoordinates() {
        super(m_("A gradually more robust Between Batch Protocol!"),
            m_("Until now, the Between Batch Protocol recording would start once a batch was roasted. While you could record up to 15 minutes and restart if needed, it was not possible to stop the recording.\n\nWe have now changed that, allowing you (and your computer!) to take production breaks. Plus, we added curve values in real time to between batches as well."));
    }

}
