// Stands in for the Phidget22 library: error event of a channel.
package com.phidget22;

public class ErrorEvent {
	private final Phidget _source;
	private final ErrorCode _code;

	ErrorEvent(Phidget source, ErrorCode code) {
		_source = source;
		_code = code;
	}

	public Phidget getSource() {
		return _source;
	}

	public ErrorCode getCode() {
		return _code;
	}
}
