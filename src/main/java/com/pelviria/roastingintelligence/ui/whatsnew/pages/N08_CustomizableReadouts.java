/*
 * Defines the What's New page on customizable measurement readouts by passing AbstractPage a title
 * and one body text, each wrapped in m_.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class N08_CustomizableReadouts extends AbstractPage {

    public N08_CustomizableReadouts() {
        // The two literals are joined with + into one string before m_ receives it, which keeps
        // the paragraph break inside it.
        super(m_("Machine measurement readouts: a customization boost"),
            m_("Make your measurement readouts more compact with the prominence each of them needs, based on your needs.\n\n" +
                "Define their size, display their RoR side by side and group or rearrange them in columns using their drag and drop feature."));
    }
}
