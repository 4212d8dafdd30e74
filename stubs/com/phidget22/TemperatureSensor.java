// Stands in for the Phidget22 library: temperature sensor channel, reporting the temperature its Board is set to.
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemperatureSensor extends Phidget {
	private final List<TemperatureSensorTemperatureChangeListener> _listeners = new CopyOnWriteArrayList<>();

	/**
	 * This setter and the next two only check attachment and drop the value; Phidget22 applies it.
	 */
	public void setThermocoupleType(ThermocoupleType type) throws PhidgetException {
		checkAttached();
	}

	public void setDataInterval(int dataInterval) throws PhidgetException {
		checkAttached();
	}

	public void setTemperatureChangeTrigger(double trigger) throws PhidgetException {
		checkAttached();
	}

	public void addTemperatureChangeListener(TemperatureSensorTemperatureChangeListener listener) {
		_listeners.add(listener);
	}

	public void removeTemperatureChangeListener(TemperatureSensorTemperatureChangeListener listener) {
		_listeners.remove(listener);
	}

	@Override
	void changed(double value) {
		_listeners.forEach(l -> l.onTemperatureChange(new TemperatureSensorTemperatureChangeEvent(value)));
	}
}
