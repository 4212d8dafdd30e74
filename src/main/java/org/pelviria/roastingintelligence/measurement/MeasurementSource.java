/*
 * A closeable measurement device that is opened, reports readiness, takes a channel configuration,
 * returns readings by channel name singly or as a map, and notifies registered listeners.
 */
package org.pelviria.roastingintelligence.measurement;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

public interface MeasurementSource extends Closeable
{

    MeasurementSourceFactory getFactory();

    void open();

    boolean isReady();

    void configure(Collection<Channel> channels);

    Double getValue(String channelName);

    Map<String, Double> getValues();

    void addMeasurementListener(MeasurementListener l);

    void removeMeasurementListener(MeasurementListener l);

}
