/*
 * Extends a measurement source with per-channel minimum and maximum values, value writing and the
 * set of configured channel names.
 */
package org.pelviria.roastingintelligence.measurement;

import java.util.Set;

public interface MeasurementReaderWriter extends MeasurementSource
{

    Double getMinValue(String channelName);

    Double getMaxValue(String channelName);

    void setValue(String channelName, Double value);

    Set<String> getConfiguredChannels();

    /**
     * By default no value indicates auto mode and no channel supports it.
     */
    default boolean valueIndicatesAutoMode(String channelName, double value)
    {
        return false;
    }

    default boolean supportsAutoMode(String channelName)
    {
        return false;
    }
}
