/*
 * Ties one measurement source to a set of measurement models, with start and stop calls that may
 * fail with IOException.
 */
package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;

import org.pelviria.roastingintelligence.model.MeasurementModel;

public interface MeasurementMonitor
{
    MeasurementSource getSource();

    void addModel(MeasurementModel model);

    void removeModel(MeasurementModel model);

    void start() throws IOException;

    void stop() throws IOException;
}
