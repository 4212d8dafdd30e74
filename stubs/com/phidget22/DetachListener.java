// Stands in for the Phidget22 library: detach listener.
package com.phidget22;

public interface DetachListener {
	void onDetach(DetachEvent e);
}
