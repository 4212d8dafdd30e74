/*
 * Contract for one Phidget22 channel wrapper: opening and closing the device, binding it to a
 * channel or hub port, configuring it once attached, and holding its latest reading.
 */
package org.pelviria.roastingintelligence.sensor;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

public interface SensorPhidget22 {

    Phidget getPhidget();

    String getPhidgetName();

    void open();

    void close();

    void setChannel(int channel, boolean isHubPortDevice) throws PhidgetException;

    void configure() throws PhidgetException;

    void setValue(Double value);

    Double getValue();

    SensorListenerPhidget22 getListener();

    void setListener(SensorListenerPhidget22 listener);

}
