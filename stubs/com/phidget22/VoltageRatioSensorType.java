// Stands in for the Phidget22 library: voltage ratio sensor types.
package com.phidget22;

public enum VoltageRatioSensorType {
	/**
	 * Only one of the library's many sensor types.
	 */
	VOLTAGE_RATIO
}
