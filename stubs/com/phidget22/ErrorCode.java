// Stands in for the Phidget22 library: error codes.
package com.phidget22;

public enum ErrorCode {
	/**
	 * Only two of the library's many codes exist here.
	 */
	DUPLICATE(27, "Duplicate"), NOT_ATTACHED(52, "Device not Attached");

	private final int _code;
	private final String _message;

	ErrorCode(int code, String message) {
		_code = code;
		_message = message;
	}

	public int getCode() {
		return _code;
	}

	public String getMessage() {
		return _message;
	}
}
