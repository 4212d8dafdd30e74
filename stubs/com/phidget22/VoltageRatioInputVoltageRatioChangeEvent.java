// Stands in for the Phidget22 library: voltage ratio change event.
package com.phidget22;

public class VoltageRatioInputVoltageRatioChangeEvent {
	private final double _voltageRatio;

	VoltageRatioInputVoltageRatioChangeEvent(double voltageRatio) {
		_voltageRatio = voltageRatio;
	}

	public double getVoltageRatio() {
		return _voltageRatio;
	}
}
