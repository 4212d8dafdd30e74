/*
 * Lets an AutoStartListener be registered through addRoastingStartListener.
 */
package org.pelviria.roastingintelligence.measurement;

import org.pelviria.roastingintelligence.model.AutoStartListener;

public interface AutoStartSource
{
    public void addRoastingStartListener(AutoStartListener l);
}
