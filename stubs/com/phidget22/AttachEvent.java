// Stands in for the Phidget22 library: attach event.
package com.phidget22;

/**
 * No getSource() here, unlike the library's AttachEvent.
 */
public class AttachEvent {
}
