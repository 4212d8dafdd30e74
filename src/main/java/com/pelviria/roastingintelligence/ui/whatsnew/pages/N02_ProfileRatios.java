/*
 * Defines the What's New page on adjustable pre-blend profile ratios by passing AbstractPage a
 * title and one body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N02_ProfileRatios extends AbstractPage {

    public N02_ProfileRatios() {
        // The blank line in the text stays inside the one string, so the page gets a single
        // content entry, not two.
        super(m_("Pre-blends: More flexibility on profile ratios"),
            m_("While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n\nIn RI5, when using pre-blend profiles, the “Next roast” values will be pre-filled but users will be able to adjust them if necessary."));
    }
}
