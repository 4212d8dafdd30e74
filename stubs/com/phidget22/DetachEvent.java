// Stands in for the Phidget22 library: detach event.
package com.phidget22;

/**
 * No getSource() here, unlike the library's DetachEvent.
 */
public class DetachEvent {
}
