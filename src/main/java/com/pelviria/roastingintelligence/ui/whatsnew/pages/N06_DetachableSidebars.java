/*
 * Defines the What's New page on detachable sidebars by passing AbstractPage a title and one body
 * text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * Under the default WhatsNewPage.identifier(), the N06_ prefix gives 6; the rest of the name may
 * change freely because \w+ matches it.
 */
public class N06_DetachableSidebars extends AbstractPage {

    public N06_DetachableSidebars() {
        super(m_("Bending RI to your needs: Detachable Sidebars"),
            m_("Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n\nRI has you covered with another stop towards customization! Detach and reattach sidebars at any time."));
    }

}
