// Stands in for the Phidget22 library: network server registration (the servers are kept as a list).
package com.phidget22;

import java.util.ArrayList;
import java.util.List;

public class Net {
	private static final List<String> SERVERS = new ArrayList<>();

	public static synchronized void addServer(String serverName, String address, int port, String password, int flags) throws PhidgetException {
		if (SERVERS.contains(serverName)) {
			throw new PhidgetException(ErrorCode.DUPLICATE);
		}
		SERVERS.add(serverName);
	}
}
