// Stands in for fxsvgimage's GlobalConfig: how loading errors are handled (0 returns no image, any other value throws).
package org.girod.javafx.svgimage;

public class GlobalConfig {
	private static final GlobalConfig INSTANCE = new GlobalConfig();

	private volatile short _exceptionsHandling;

	public static GlobalConfig getInstance() {
		return INSTANCE;
	}

	public void setExceptionsHandling(short exceptionsHandling) {
		_exceptionsHandling = exceptionsHandling;
	}

	short getExceptionsHandling() {
		return _exceptionsHandling;
	}
}
