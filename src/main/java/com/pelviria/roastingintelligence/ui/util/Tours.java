/*
 * Assembles the onboarding tour from pages that are either given an arrow location or detached,
 * with titles and bodies passed through Messages.m_. Pages are added in a fixed order: sidebars,
 * pre-roast layout, next batch, readouts, playerbar and keyboard shortcuts. The next-batch page
 * alone depends on a preference. With the Between Batch Protocol enabled it gets a right-centre
 * arrow under the key "next-batch"; otherwise it is detached under "next-batch-split".
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.PopOverTour;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.util.Messages;

public final class Tours {

    /**
     * A new tour is built on every call, and the preference is read only while building, so
     * changing it later does not alter a tour already returned.
     */
    public static PopOverTour onboardingTour(final Preferences preferences) {
        final PopOverTour popover = new PopOverTour("onboarding", 380);
        popover.addPage("sidebars", PopOver.ArrowLocation.LEFT_CENTER, Messages.m_("Menu sidebars and shortcuts"), Messages.m_("On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\nOn the lower section, you’ll find quick access to preferences or to perform a sync at any time."));
        popover.addDetachedPage("pre-roast", Messages.m_("Two-columns pre-roast screen layout"), Messages.m_("Adjust the split layout to your needs:\n\n• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n• Without BBP, prepare the next batch on the left and observe the profile reference information on the right."));
        // Title and body are built once so both forms of the next-batch page share the same text.
        final String nextBatchTitle = Messages.m_("Setting up the next roast (and its reference)");
        final String nextBatchContent = Messages.m_("Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n\nCustomize the information to be shown about the reference set for the selected profile.");
        if (preferences.isBetweenBatchProtocolEnabled()) {
            popover.addPage("next-batch", PopOver.ArrowLocation.RIGHT_CENTER, nextBatchTitle, nextBatchContent);
        } else {
            popover.addDetachedPage("next-batch-split", nextBatchTitle, nextBatchContent);
        }
        popover.addPage("readouts", PopOver.ArrowLocation.RIGHT_CENTER, Messages.m_("Customizing readouts"), Messages.m_("The measurement readouts are vital to control the conditions of your roasting machines. Once they are enabled, rearrange them in your RI preferences in the order that suits your needs. We’ll continue working on more customizations."));
        popover.addPage("playerbar", PopOver.ArrowLocation.BOTTOM_CENTER, Messages.m_("Roast playerbar"), Messages.m_("One of the essential parts of Roasting Intelligence:\n\n• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n• Turn any enabled Smart assistant On or Off.\n• Observe your roast KPIs like duration, development, between batch timer, and more."));
        // This last page uses the overload without a key and takes its body as a one-element
        // array.
        popover.addDetachedPage(Messages.m_("New keyboard shortcuts"), new String[] { Messages.m_("We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n\nIf you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".") });

        return popover;
    }

    /**
     * No instances; the tour is obtained only through the static method.
     */
    private Tours() {
    }
}
