// Stands in for the Phidget22 library: thermocouple types.
package com.phidget22;

public enum ThermocoupleType {
	J, K, E, T
}
