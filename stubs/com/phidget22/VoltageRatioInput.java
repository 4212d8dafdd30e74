// Stands in for the Phidget22 library: voltage ratio input channel, reporting the voltage ratio (and, for the VOLTAGE_RATIO sensor type, the same sensor value) its Board is set to.
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoltageRatioInput extends Phidget {
	private final List<VoltageRatioInputVoltageRatioChangeListener> _voltageRatioListeners = new CopyOnWriteArrayList<>();
	private final List<VoltageRatioInputSensorChangeListener> _sensorListeners = new CopyOnWriteArrayList<>();

	/**
	 * These setters only check attachment and drop the value, whereas Phidget22 applies it.
	 */
	public void setBridgeEnabled(boolean bridgeEnabled) throws PhidgetException {
		checkAttached();
	}

	public void setBridgeGain(BridgeGain gain) throws PhidgetException {
		checkAttached();
	}

	public void setSensorType(VoltageRatioSensorType type) throws PhidgetException {
		checkAttached();
	}

	public void setDataInterval(int dataInterval) throws PhidgetException {
		checkAttached();
	}

	public void setVoltageRatioChangeTrigger(double trigger) throws PhidgetException {
		checkAttached();
	}

	public void setSensorValueChangeTrigger(double trigger) throws PhidgetException {
		checkAttached();
	}

	public void addVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener listener) {
		_voltageRatioListeners.add(listener);
	}

	public void removeVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener listener) {
		_voltageRatioListeners.remove(listener);
	}

	public void addSensorChangeListener(VoltageRatioInputSensorChangeListener listener) {
		_sensorListeners.add(listener);
	}

	public void removeSensorChangeListener(VoltageRatioInputSensorChangeListener listener) {
		_sensorListeners.remove(listener);
	}

	@Override
	void changed(double value) {
		_voltageRatioListeners.forEach(l -> l.onVoltageRatioChange(new VoltageRatioInputVoltageRatioChangeEvent(value)));
		// Since setSensorType is ignored, sensor listeners always get the raw ratio; Phidget22
		// converts it by the sensor type.
		_sensorListeners.forEach(l -> l.onSensorChange(new VoltageRatioInputSensorChangeEvent(value)));
	}
}
