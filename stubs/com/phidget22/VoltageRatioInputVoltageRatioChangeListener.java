// Stands in for the Phidget22 library: voltage ratio change listener.
package com.phidget22;

public interface VoltageRatioInputVoltageRatioChangeListener {
	void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e);
}
