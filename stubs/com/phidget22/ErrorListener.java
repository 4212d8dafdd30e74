// Stands in for the Phidget22 library: error listener.
package com.phidget22;

public interface ErrorListener {
	void onError(ErrorEvent e);
}
