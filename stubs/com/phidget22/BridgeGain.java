// Stands in for the Phidget22 library: bridge gains.
package com.phidget22;

public enum BridgeGain {
	/**
	 * Only 1x here; the library has higher gains too.
	 */
	GAIN_1X
}
