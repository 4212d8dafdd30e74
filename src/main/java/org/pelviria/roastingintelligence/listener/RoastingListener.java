/*
 * Callbacks for the events of a roast, namely started, forced, aborted, stopped and finalized,
 * each passing the roasting model concerned.
 */
package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.RoastingModel;

public interface RoastingListener
{

    void roastingStarted(RoastingModel roastingModel);

    void roastingForced(RoastingModel roastingModel);

    void roastingAborted(RoastingModel roastingModel);

    void roastingStopped(RoastingModel roastingModel);

    void roastingFinalized(RoastingModel roastingModel);

}
