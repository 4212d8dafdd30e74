/*
 * Defines the What's New page on the tracking assistant, with a title and a body text, each
 * wrapped in m_. It also overrides disabled() so the page reports itself as disabled.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N04_TrackingAssistant extends AbstractPage {

    public N04_TrackingAssistant() {
        super(m_("A new powerful AI tool: the Tracking Assistant"),
            m_("We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile’s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n\nImportant: The tool doesn’t automate roasting and a roasters oversight is always required."));

    }

    /**
     * This replaces the default false from WhatsNewPage. The page marks itself disabled no matter
     * what its content is, so its text and N04_ identifier stay in place.
     */
    @Override
    public boolean disabled() {
        return true;
    }
}
