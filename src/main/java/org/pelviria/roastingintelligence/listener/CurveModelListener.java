/*
 * Callback for curve model changes, with an overload that also passes a time in seconds.
 */
package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.CurveModel;

public interface CurveModelListener
{
    void notifyCurveChanged(CurveModel curveModel, long seconds);

    void notifyCurveChanged(CurveModel curveModel);
}
