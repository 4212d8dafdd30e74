/*
 * Defines the What's New page on in-app notifications by passing AbstractPage a title and one body
 * text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N09_ToastNotifications extends AbstractPage {

    public N09_ToastNotifications() {
        super(m_("Ready for timely and clear system notifications?"),
            m_("RI always aims to keep its users informed about what is going on. And while most events are relevant, many should be communicated to users without the need for them to react.\n\n" +
            "That is why in RI 5 we implemented \"In-app notifications\": key event information without disruption."));
    }
}
