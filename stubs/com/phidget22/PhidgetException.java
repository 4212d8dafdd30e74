// Stands in for the Phidget22 library: exception, carrying its ErrorCode.
package com.phidget22;

public class PhidgetException extends Exception {
	private final ErrorCode _errorCode;

	public PhidgetException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		_errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return _errorCode;
	}
}
