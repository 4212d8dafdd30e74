// Stands in for the Phidget22 library: attach listener.
package com.phidget22;

public interface AttachListener {
	void onAttach(AttachEvent e);
}
